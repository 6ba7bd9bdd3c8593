package sellalin.backport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the backport service; subclasses implement registerCallback and this class
 * unmarshals incoming transactions into that call.
 */
public abstract class SellaLinStub extends Binder implements SellaLinService {
    public SellaLinStub() {
        // The descriptor registered here must match the one checked in onTransact and the one
        // callers write, or queryLocalInterface and enforceInterface will not line up.
        attachInterface(this, "androidx.core.app.sellalin.ISellaLinBackportService");
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        UnusedAppCallback unusedAppCallbackProxy;
        // Only user transaction codes (FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION) carry
        // an interface token; system codes such as the descriptor query are not checked.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("androidx.core.app.sellalin.ISellaLinBackportService");
        }
        // INTERFACE_TRANSACTION: answers the descriptor query without reading any arguments.
        if (code == 1598968902) {
            reply.writeString("androidx.core.app.sellalin.ISellaLinBackportService");
            return true;
        }
        // Transaction 1 is registerCallback; every other code is left to Binder's default
        // handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        IBinder binder = data.readStrongBinder();
        // A null binder is passed on as a null callback rather than rejected.
        if (binder == null) {
            unusedAppCallbackProxy = null;
        } else {
            IInterface queryLocalInterface = binder.queryLocalInterface("androidx.core.app.sellalin.ISellaLinBackportCallback");
            // Uses the local object directly when the callback lives in this process; otherwise
            // wraps the remote binder in a proxy.
            unusedAppCallbackProxy = (queryLocalInterface == null || !(queryLocalInterface instanceof UnusedAppCallback)) ? new UnusedAppCallbackProxy(binder) : (UnusedAppCallback) queryLocalInterface;
        }
        registerCallback(unusedAppCallbackProxy);
        return true;
    }
}
