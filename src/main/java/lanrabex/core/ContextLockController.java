/*
 * Implements LockController by forwarding each acquire, release and release-all call to the static
 * VerificationManager methods together with the injected Context, adding no state of its own.
 */
package lanrabex.core;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;
import javax.inject.Singleton;

import lanrabex.support.VerificationManager;

@Singleton
public final class ContextLockController implements LockController {
    /**
     * Passed unchanged as the first argument of every VerificationManager call.
     */
    public final Context context;

    @Inject
    public ContextLockController(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public final void acquireLock(@NonNull Object who, boolean isNeedToVerifyPush, int flags) {
        // Only who and isNeedToVerifyPush are passed on; flags is dropped.
        VerificationManager.acquire(context, who, isNeedToVerifyPush);
    }

    @Override
    public final void releaseLock(@NonNull Object who) {
        VerificationManager.release(context, who);
    }

    @Override
    public final void releaseAllLocks() {
        VerificationManager.releaseAll(context);
    }
}
