/*
 * Abstract Binder base for UnusedAppCallback implementations; subclasses must call the int
 * constructor, which ignores its argument.
 */
package unusedapprestrictions.callback;

import android.os.Binder;

import unusedapprestrictions.backport.UnusedAppCallback;

public abstract class UnusedAppCallbackBase extends Binder implements UnusedAppCallback {
    private UnusedAppCallbackBase() {
    }

    public UnusedAppCallbackBase(int i) {
        this();
    }
}
