package sellalin.callback;

import observer.Observer;
import observer.ObserverBase;

public abstract class UnusedAppCallbackBase extends ObserverBase implements Observer {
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
