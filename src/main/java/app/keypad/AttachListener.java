/*
 * When the keypad view is attached, reads the root window's system-gesture insets and sets the
 * owning KeyboardController's tapGuardActive to whether the left gesture inset is non-zero.
 * Detaching does nothing.
 */
package app.keypad;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

final class AttachListener implements View.OnAttachStateChangeListener {
    final KeyboardController owner;
    AttachListener(final KeyboardController _owner) {
        super();
        owner = _owner;
    }
    @Override
    public final void onViewAttachedToWindow(final View view) {
        WindowInsets wi = view.getRootWindowInsets();
        // With no root insets yet, or no gesture insets, the flag keeps whatever value it already
        // had.
        if (wi != null) {
            Insets gestureInsets = wi.getInsets(WindowInsets.Type.systemGestures());
            if (gestureInsets != null) {
                owner.tapGuardActive = (gestureInsets.left > 0);
            }
        }
    }
    @Override
    public final void onViewDetachedFromWindow(final View view) {
    }
    }
