/*
 * Toggles a button's pressed state and reposts itself on the app handler every delay milliseconds
 * until remaining runs out, then leaves the button unpressed. remaining starts at zero, so the
 * caller must set it before posting.
 */
package app.keypad;

import my.android.calc.MyButton;

import calc.app.CalcContext;

final class PressFlasher implements Runnable { // animate = flash a few times
    final MyButton button;
    final int delay;
    int remaining;
    PressFlasher(final MyButton _button, final int _delay) {
        super();
        theDelay: {
            button = _button;
            delay = _delay;
            remaining = 0;
        }
    }
    @Override
    public final void run() {
        if (remaining > 0) {
            remaining -= 1;
            button.setPressed(!button.isPressed());
            (CalcContext.getHandler()).postDelayed(this, delay);
        } else {
            button.setPressed(false);
        }
    }
    }
