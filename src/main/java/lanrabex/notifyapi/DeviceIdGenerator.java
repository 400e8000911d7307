/*
 * Produces a device identifier. When the Android ID is usable it returns a repeatable name-based
 * UUID derived from that ID, a namespace and build properties; otherwise it returns a fresh random
 * UUID.
 */
package lanrabex.notifyapi;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public final class DeviceIdGenerator {
    /**
     * Compared case-insensitively. A match, including the empty string, makes generateDeviceId
     * fall back to a random UUID.
     */
    public static final String[] BAD_ANDROID_IDS = {
            "9774d56d682e549c",
            "unknown",
            "",
            "null"
    };

    @NonNull
    public static String generateDeviceId(@NonNull Context context, @Nullable String namespace) {
        ContentResolver resolver = context.getContentResolver();
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return UUID.randomUUID().toString();
        }
        for (String bad : BAD_ANDROID_IDS) {
            if (bad.equalsIgnoreCase(androidId)) {
                return UUID.randomUUID().toString();
            }
        }
        // A null namespace defaults to the app's package name, so two apps on one device get
        // different IDs.
        if (namespace == null) {
            namespace = context.getPackageName();
        }
        if (namespace == null) {
            return UUID.randomUUID().toString();
        }


        // Thirteen build fields, each reduced to one digit by lastDigitOf, give a 13-character
        // string such as 7352068140913.
        String pseudoId = ""
                + lastDigitOf(Build.BOARD)
                + lastDigitOf(Build.BRAND)
                + lastDigitOf(Build.CPU_ABI)
                + lastDigitOf(Build.DEVICE)
                + lastDigitOf(Build.DISPLAY)
                + lastDigitOf(Build.HOST)
                + lastDigitOf(Build.ID)
                + lastDigitOf(Build.MANUFACTURER)
                + lastDigitOf(Build.MODEL)
                + lastDigitOf(Build.PRODUCT)
                + lastDigitOf(Build.TAGS)
                + lastDigitOf(Build.TYPE)
                + lastDigitOf(Build.USER);
        String seed = ""
                + androidId
                + namespace
                + pseudoId;

        String text = "Generate UUID from androidId=%s application=%s pseudoId=%s";
        String.format(text, androidId, namespace, pseudoId);

        // nameUUIDFromBytes hashes the seed into a version 3 UUID, so the same seed always gives
        // the same ID. getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    @NonNull
    public static String lastDigitOf(@Nullable String targetValue) {
        // Length modulo 10: "generic" (7 characters) gives "7", a 12-character value gives "2",
        // and null gives "0". Values of different lengths can therefore share a digit.
        return (targetValue == null) ? "0" : String.valueOf(targetValue.length() % 10);
    }
}
