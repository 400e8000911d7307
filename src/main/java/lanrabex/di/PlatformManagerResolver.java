/*
 * Looks up a platform manager by class name through reflection, and otherwise supplies a fallback
 * manager that does nothing. resolveManager loads the class and calls its public static
 * no-argument getInstance method. NullPlatformManager reports the platform as unavailable and
 * returns null or empty results. DeviceInfo exposes the device manufacturer.
 */
package lanrabex.di;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import lanrabex.support.DebugLog;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

/**
 * Platform manager resolver utility class
 */
public final class PlatformManagerResolver {
    public static volatile List<PlatformManager> managers;

    /**
     * Resolve platform manager by its class name.
     *
     * @param managerClassName manager implementation class name.
     * @return resolved platform manager or null if class name is invalid or manager reference cannot
     * be obtained.
     */
    @Nullable
    public static PlatformManager resolveManager(@NonNull final String managerClassName) {
        try {
            // getMethod only finds public methods, so getInstance must be public and take no
            // arguments.
            final Method getInstancePlatformManagerMethod = Class.forName(managerClassName)
                    .getMethod("getInstance");
            // A null receiver is used because getInstance is invoked as a static method.
            final Object manager = getInstancePlatformManagerMethod.invoke(null);
            if (manager == null) {
                return null;
            }

            return (PlatformManager) manager;
        } catch (NoSuchMethodException | IllegalAccessException |
                InvocationTargetException | ClassNotFoundException ex) {
            // Any lookup or invocation failure is printed, logged with the class name, and turns
            // into a null result below.
            ex.printStackTrace();
            DebugLog.error("PlatformManagerResolver", "Get " + managerClassName + " failed", ex);
        }
        return null;
    }

    /**
     * Answers every call without side effects: getId, getAdvertisingId and getStatus return null,
     * isPlatformAvailable returns false, and getName returns "unknown".
     */
    public static final class NullPlatformManager implements PlatformManager {
        @Nullable
        public String getId(@NonNull final Context context) {
            return null;
        }

        @Override
        public boolean isPlatformAvailable(@NonNull final Context context) {
            return false;
        }

        @Override
        public void enable(@NonNull final Context context) {
        }

        @Nullable
        @Override
        public String getAdvertisingId(@NonNull final Context context) throws IOException {
            return null;
        }

        @Nullable
        @Override
        public String getStatus(@NonNull Context context) {
            return null;
        }

        @Override
        public void getToken(@NonNull Context context, @NonNull String senderId, @NonNull OnResultListener<String> tokenResultListener) {

        }

        @Override
        public void deleteToken(@NonNull Context context) throws IdException {

        }

        @NonNull
        @Override
        public String getName() {
            return "unknown";
        }

        @NonNull
        @Override
        public PlatformInstallReferrerClient getInstallReferrerClient() {
            // The returned client ignores its context and listener, so the listener is never
            // called.
            return (context, listener) -> {};
        }
    }

    public static final class DeviceInfo {
        public static String getManufacturer() {
            // Reads the manufacturer value that Android exposes through Build.
            return Build.MANUFACTURER;
        }
    }
}
