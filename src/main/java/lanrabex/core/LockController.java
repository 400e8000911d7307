/*
 * Contract for acquiring and releasing locks tied to an owner object, implemented by
 * ContextLockController.
 */
package lanrabex.core;

import androidx.annotation.NonNull;

public interface LockController {

    void acquireLock(@NonNull Object who, boolean isNeedToVerifyPush, int flags);

    void releaseLock(@NonNull Object who);

    void releaseAllLocks();

}
