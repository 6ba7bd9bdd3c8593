/*
 * Binder-based interface whose single call registers an UnusedAppCallback.
 */
package unusedapprestrictions.backport;

import android.os.IInterface;

public interface UnusedAppRestrictionsService extends IInterface {
    void registerCallback(UnusedAppCallback callback);
}
