package sellalin.callback;

import android.os.Binder;

import observer.Observer;

public abstract class UnusedAppCallbackBase extends Binder implements Observer {
    /**
     * Kept private so the only way to construct is through the int overload, whose argument is
     * ignored.
     */
    private UnusedAppCallbackBase() {
    }

    public UnusedAppCallbackBase(int i) {
        this();
    }
}
