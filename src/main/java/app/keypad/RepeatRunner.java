/*
 * Repeating action for a held or highlighted key, rescheduled on the app handler. Mode 0 deletes
 * backward every 500 ms. Modes 1 and 2 move the cursor every 50 ms, with true and false as the
 * first argument. Each of these stops once the view is null or no longer pressed. Any other mode
 * blinks the target button every 500 ms while the owner is scrolled to start. When it is not, it
 * shows the second-keyboard tutorial finish toast, clears the pressed state and stops.
 */
package app.keypad;

import android.view.View;

import my.android.calc.MyButton;
import my.android.calc.R;

import calc.app.CalcContext;

final class RepeatRunner implements Runnable {
    public final int mode;
    final KeyboardController owner;
    final View view;
    public RepeatRunner(final KeyboardController _owner, final View _view, final int _mode) {
        super();
        theMode: {
            mode = _mode;
            owner = _owner;
            view = _view;
        }
    }
    @Override
    public final void run() {
        View target = view;
        switch(mode) {
            case 0: 
                // Checking isPressed on every tick is what ends the repeat when the finger lifts.
                // removeCallbacks also drops any copy of this runnable already queued.
                if ((target == null)||(!target.isPressed())) {
                    (CalcContext.getHandler()).removeCallbacks(this);
                } else {
                    (owner.expressionEditor).deleteBackward();
                    (CalcContext.getHandler()).postDelayed(this, 500L);
                };
                break;
            case 1:
                if ((target == null)||(!target.isPressed())) {
                    (CalcContext.getHandler()).removeCallbacks(this);
                } else {
                    (owner.expressionEditor).moveCursor(true, false);
                    (CalcContext.getHandler()).postDelayed(this, 50L);
                };
                break;
            case 2: 
                if ((target == null)||(!target.isPressed())) {
                    (CalcContext.getHandler()).removeCallbacks(this);
                } else {
                    (owner.expressionEditor).moveCursor(false, false);
                    (CalcContext.getHandler()).postDelayed(this, 50L);
                };
                break;
            // Here the view must be a non-null MyButton, since it is cast without a check.
            default:
                if ((owner.isScrolledToStart())) {
                    MyButton b = (MyButton)target;
                    b.setPressed(!b.isPressed());
                    (CalcContext.getHandler()).postDelayed(this, 500L);
                } else {
                    CalcContext.showToast(R.string.tutorial_second_keyboard_button_finish);
                    ((MyButton)target).setPressed(false);
                    (CalcContext.getHandler()).removeCallbacks(this);
                }
        }
    }
}
