package sellalin.backport;

import android.os.IInterface;

/**
 * Binder interface with a single call, dispatched as transaction code 1 by the stub.
 */
public interface SellaLinService extends IInterface {
    void registerCallback(UnusedAppCallback callback);
}
