/*
 * Receives binder calls for the unused-app-restrictions service. It turns transaction code 1 into
 * a registerCallback call on the subclass and passes other unhandled codes to the standard Binder
 * handling.
 */
package unusedapprestrictions.backport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class UnusedAppRestrictionsStub extends Binder implements UnusedAppRestrictionsService {
    /**
     * Attaching under the descriptor lets callers in the same process get this object back from
     * queryLocalInterface.
     */
    public UnusedAppRestrictionsStub() {
        attachInterface(this, "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        UnusedAppCallback callback;
        // Calls in the user transaction range must carry the matching interface token, or
        // enforceInterface throws.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService");
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // A null binder gives a null callback. A same-process UnusedAppCallback is used directly,
        // and any other binder is wrapped in UnusedAppCallbackProxy.
        IBinder binder = data.readStrongBinder();
        if (binder == null) {
            callback = null;
        } else {
            IInterface local = binder.queryLocalInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
            callback = (local == null || !(local instanceof UnusedAppCallback)) ? new UnusedAppCallbackProxy(binder) : (UnusedAppCallback) local;
        }
        registerCallback(callback);
        return true;
    }
}
