/*
 * Wraps a callback binder received in a transaction as an UnusedAppCallback; asBinder returns that
 * same binder.
 */
package unusedapprestrictions.backport;

import android.os.IBinder;

final class UnusedAppCallbackProxy implements UnusedAppCallback {
    private IBinder binder;

    UnusedAppCallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
