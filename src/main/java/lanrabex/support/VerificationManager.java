/*
 * Keeps the verification job alive while any owner holds it, tracking owners as keys of the job
 * service's shared concurrent map. On API 26+, the first acquire by an owner starts the job, and
 * the last release stops it. Whenever the job path reports no success, and always below API 26,
 * the call goes to VerificationService's own acquire or release instead.
 */
package lanrabex.support;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.notify.core.utils.VerificationJobService;
import ru.pelraro.notify.core.utils.VerificationService;

public final class VerificationManager {

    /**
     * isNeedToVerifyPush reaches only the VerificationService fallback; the job path ignores it.
     */
    public static void acquire(@NonNull Context context, @NonNull Object owner, boolean isNeedToVerifyPush) {
        boolean acquired = false;
        // On API 26+ the job service is tried first; the plain service is the fallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.debug("VerificationJobService", "acquire " + owner);
            ConcurrentHashMap owners = VerificationJobService.owners;
            // A repeat acquire by the same owner starts no second job, so acquiring owner a twice
            // leaves one entry and counts as acquired.
            if (!owners.containsKey(owner)) {
                owners.put(owner, owner);
                // If startJob returns false, control falls through to VerificationService.acquire
                // below.
                acquired = VerificationJobService.startJob(context);
            } else {
                acquired = true;
            }
        }
        if (!acquired) {
            VerificationService.acquire(context, owner, isNeedToVerifyPush);
        }
    }

    public static void release(@NonNull Context context, @NonNull Object owner) {
        boolean released = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ConcurrentHashMap owners = VerificationJobService.owners;
            // remove returns null for an owner not in the map, so only an owner's first release
            // changes anything.
            if (owners.remove(owner) != null) {
                DebugLog.debug("VerificationJobService", "release owner %s", new Object[]{owner});
                // With owners {a, b}, releasing a keeps the job running; releasing b then clears
                // the active job, wakes a thread waiting on the map's monitor, and stops the job.
                if (owners.size() == 0) {
                    DebugLog.debug("VerificationJobService", "releaseAll");
                    VerificationJobService.activeJob.set(null);
                    owners.clear();
                    synchronized (owners) {
                        owners.notify();
                    }
                    released = VerificationJobService.stopJob(context);
                } else {
                    released = true;
                }
            } else {
                // Releasing an unknown owner counts as done, so VerificationService is not called.
                DebugLog.warn("VerificationJobService", "no actions to release for owner %s", new Object[]{owner});
                released = true;
            }
        }
        if (!released) {
            VerificationService.release(owner);
        }
    }

    /**
     * Drops every owner at once, whatever the number of acquires.
     */
    public static void releaseAll(@NonNull Context context) {
        boolean released = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLog.debug("VerificationJobService", "releaseAll");
            VerificationJobService.activeJob.set(null);
            ConcurrentHashMap owners = VerificationJobService.owners;
            owners.clear();
            synchronized (owners) {
                owners.notify();
            }
            // VerificationService.releaseAll runs only when stopJob returns false or the API level
            // is below 26.
            released = VerificationJobService.stopJob(context);
        }
        if (!released) {
            VerificationService.releaseAll();
        }
    }
}
