package lanrabex.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers of the library: colours, permissions, device and package facts, digests and
 * readable extras.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * Returns the given colour, else the colour resource whose name the string resource holds.
     *
     * @param context                any context of the application.
     * @param color                  the colour, or null to use the default.
     * @param defaultColorNameRes    string resource holding the name of a colour resource; an
     *                               empty name means no default.
     * @return the colour, or null when neither is set or the named resource does not exist.
     */
    @Nullable
    public static Integer resolveColor(@NonNull Context context, @Nullable Integer color,
                                       @StringRes int defaultColorNameRes) {
        // An explicit colour wins even when a default is configured; the string resource is then
        // not read at all.
        if (color != null) {
            return color;
        }
        String name = context.getString(defaultColorNameRes);
        // This catches an empty default name before the lookup, so an unset default is not logged
        // as a missing resource.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // getIdentifier returns 0 when the application package has no colour resource of that
        // name.
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        if (id == 0) {
            DebugLog.warning("Utils", "Color resource %s not found", name);
            return null;
        }
        return ContextCompat.getColor(context, id);
    }

    /**
     * @return true when the application holds the permission.
     */
    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return the version code of the application, 0 when the package is not found.
     */
    public static int getAppVersion(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is narrowed to int, so a code above Integer.MAX_VALUE keeps
            // only its low 32 bits.
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.warning("Utils", "Package %s not found", context.getPackageName(), e);
            return 0;
        }
    }

    /**
     * @return true on a large or extra-large screen.
     */
    public static boolean isTablet(@NonNull Context context) {
        // The mask keeps only the size bits. Since SMALL < NORMAL < LARGE < XLARGE, ">= LARGE"
        // covers large and extra-large. An undefined size (0) counts as not a tablet.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the system id of the device ({@link Settings.Secure#ANDROID_ID}).
     */
    @Nullable
    @SuppressWarnings("HardwareIds")
    public static String getSystemId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the install time of the application as the package manager reports it; a time that
     * is unknown or later than {@code now} gives {@code now} as the default time.
     *
     * @throws PackageManager.NameNotFoundException when the package is not found.
     */
    @NonNull
    public static InstallInfo getInstallInfo(@NonNull Context context, long now)
            throws PackageManager.NameNotFoundException {
        long installTime = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        // An install time of 0 or less is unknown. A time after now means the clock is behind the
        // install. Both fall back to now.
        if (installTime <= 0 || installTime > now) {
            return new InstallInfo(InstallInfo.InstallSource.DEFAULT_TIME, now);
        }
        return new InstallInfo(InstallInfo.InstallSource.FIRST_INSTALL_TIME, installTime);
    }

    /**
     * @return milliseconds since the local midnight of the date.
     */
    public static long getTimeOfDay(@NonNull Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Wall-clock time in the default time zone. Example: 13:05:07.250 gives
        // ((13*60+5)*60+7)*1000+250 = 47107250. On a daylight-saving change day this is not the
        // real time elapsed since midnight.
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60L
                + calendar.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * Digest of a text: SHA-256 of its UTF-8 bytes as lower-case hex.
     */
    @NonNull
    public static String digest(@NonNull String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte gives two digits, high nibble first. The & 0xF drops the sign bits of
                // a negative byte, so 32 digest bytes give 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hash of an identifier; same as {@link #digest(String)}.
     */
    @NonNull
    public static String hash(@NonNull String value) {
        return digest(value);
    }

    /**
     * @return the extras as {@code {key=value, …}}, or "null".
     */
    @NonNull
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The separator goes before every key but the first; a length above 1 means something
            // follows the "{".
            if (text.length() > 1) {
                text.append(", ");
            }
            // Values are printed through String.valueOf, so a null value shows as "null".
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    /**
     * Same as {@link #bundleToString(Bundle)}.
     */
    @NonNull
    public static String extrasToString(@Nullable Bundle bundle) {
        return bundleToString(bundle);
    }
}
