package my.android.calc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import calc.app.CalcContext;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts the main screen as a user does and presses its keys. */
final class CalcTestSupport {
    private CalcTestSupport() {
    }

    /** Launches MainActivity through the launcher intent, leaving the calculator in normal mode. */
    static ActivityController<MainActivity> launch() {
        if (CalcContext.activity != null) CalcContext.setMode(0); // the mode is static, kept across tests
        // Clears any theme a previous test left in the static field.
        MainActivity.selectedTheme = null;
        // Starts through the same intent a launcher tap sends.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.android.calc");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Launches and agrees to the licence through its dialog button, as a user must first. */
    static MainActivity start() {
        MainActivity activity = launch().get();
        // Assumes the licence dialog is the latest dialog shown after launch.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    static void click(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the key whose feature (an R.array.feat_* id) is given. */
    static void press(MainActivity activity, int feature) {
        View key = key(activity, feature);
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_UP);
        // Touch handling posts its work, so the looper is drained before the test reads the
        // screen.
        idle();
    }

    /** Holds a key for the given time past the long-press timeout, after a pause from the last tap. */
    static void hold(MainActivity activity, int feature, long extraMillis) {
        // The extra 100 ms puts the hold past the timeout rather than exactly on it.
        touchFor(activity, feature, ViewConfiguration.getLongPressTimeout() + 100 + extraMillis);
    }

    static void hold(MainActivity activity, int feature) {
        hold(activity, feature, 0);
    }

    static void touchFor(MainActivity activity, int feature, long millis) {
        View key = key(activity, feature);
        // Advances the clock 200 ms first, so this press stays apart from the previous tap.
        idleFor(200);
        touch(key, MotionEvent.ACTION_DOWN);
        // Delayed callbacks, such as the long press and key repeat, run while the key is down.
        idleFor(millis);
        touch(key, MotionEvent.ACTION_UP);
        idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The key of a feature; the delete key is the ImageButton. */
    static View key(MainActivity activity, int feature) {
        View key = findKey(activity.findViewById(R.id.keyboard_container), feature);
        if (key == null) throw new AssertionError("no key " + activity.getResources().getResourceEntryName(feature));
        return key;
    }

    /** Taps a key per feature in turn. */
    static void press(MainActivity activity, int... features) {
        for (int feature : features) press(activity, feature);
    }

    static void touch(View key, int action) {
        // Coordinates (1, 1) are relative to the key, near its top-left corner.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        key.dispatchTouchEvent(event);
        // Recycled after dispatch because obtain takes the event from a shared pool.
        event.recycle();
    }

    private static View findKey(View view, int feature) {
        // The first ImageButton found is taken as delete, so any other ImageButton in the keypad
        // would be returned instead.
        if (view instanceof ImageButton && feature == R.array.feat_del) return view;
        // Keys without a buttonModel are skipped rather than failing the search.
        if (view instanceof MyButton && ((MyButton) view).buttonModel != null && ((MyButton) view).buttonModel.nameRes == feature)
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the first matching key in layout order wins.
                View found = findKey(((ViewGroup) view).getChildAt(i), feature);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
