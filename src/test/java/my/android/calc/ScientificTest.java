/*
 * Robolectric tests for the scientific keys of MainActivity: functions and constants, switching
 * the angle unit between degrees and radians, degree-minute-second marks and display, the percent
 * methods, and time-of-day sums. Keys are pressed and views read through the CalcTestSupport
 * helpers. Features that sit on a key's long press are reached with longPress. It searches the
 * keyboard tree with find for the button whose model carries the given label resource. Some
 * settings change stored preferences or static state, and the DMS test switches its mode back so
 * later tests see it as it was.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScientificTest {
    @Test
    public void functionsAndConstantsAreEvaluated() {
        MainActivity activity = start();
        // In degrees, sin(30) = 0.5 and ln(e) = 1, giving 1.5. Each right bracket closes the
        // bracket the function key opened.
        press(activity, R.array.feat_sin, R.array.feat_3, R.array.feat_0, R.array.feat_right_br, R.array.feat_plus,
                R.array.feat_ln, R.array.feat_const_e, R.array.feat_right_br);
        assertEquals("sin(30)+ln(e)", text(activity, R.id.input));
        assertEquals("1.5", text(activity, R.id.result));
        // The input shows × between 4 and π without a multiply key, and √4×π = 2π is shown rounded
        // to 6.28318531.
        press(activity, R.array.feat_clear, R.array.feat_sqrt, R.array.feat_4, R.array.feat_const_pi);
        assertEquals("√4×π", text(activity, R.id.input));
        assertEquals("6.28318531", text(activity, R.id.result));
    }

    @Test
    public void radAndDegKeysSwitchTheAngleUnit() {
        MainActivity activity = start();
        press(activity, R.array.feat_cos, R.array.feat_const_pi);
        // The radian key is the long press of feat_to_rad. It re-evaluates cos(π) as -1, stores
        // "0" for the unit and announces the change in a toast.
        longPress(activity, R.array.feat_to_rad);
        assertEquals("-1", text(activity, R.id.result));
        assertEquals("RAD", text(activity, R.id.infopane_unit));
        assertEquals("0", CalcContext.preferences.getString("trigonometric_unit", null));
        assertEquals("Angles in radians", ShadowToast.getTextOfLatestToast());
        // Back in degrees, π is taken as about 3.14 degrees, so cos gives 0.99849715.
        longPress(activity, R.array.feat_to_deg);
        assertEquals("0.99849715", text(activity, R.id.result));
        assertEquals("DEG", text(activity, R.id.infopane_unit));
    }

    @Test
    public void dmsKeyCyclesMarksAndDmsModeShowsTheResultInDegreesMinutes() {
        MainActivity activity = start();
        press(activity, R.array.feat_3, R.array.feat_0);
        StringBuilder marks = new StringBuilder();
        // Each press of the DMS key on 30 changes the mark after it through °, ′ and ″ and then
        // back to °. The loop records the input after each of the four presses.
        for (int i = 0; i < 4; i++) {
            press(activity, R.array.feat_dms);
            marks.append(text(activity, R.id.input)).append(' ');
        }
        assertEquals("30° 30′ 30″ 30° ", marks.toString());
        // 30°15′ is 30 + 15/60 = 30.25 degrees.
        press(activity, R.array.feat_1, R.array.feat_5, R.array.feat_dms);
        assertEquals("30.25", text(activity, R.id.result));
        // DMS display mode turns 30.25 back into degrees and minutes and marks the result pane
        // DMS.
        longPress(activity, R.array.feat_dms_mode);
        assertEquals("30°15′", text(activity, R.id.result));
        assertEquals("DMS", text(activity, R.id.res_disp));
        longPress(activity, R.array.feat_dms_mode); // the mode is static: leave it as found
        assertEquals("30.25", text(activity, R.id.result));
    }

    @Test
    public void firstPercentAsksTheMethodAndAppliesTheChoice() {
        MainActivity activity = start();
        // The first percent key is evaluated at once, 20×10% = 2, and also opens a dialog asking
        // which method to use.
        press(activity, R.array.feat_2, R.array.feat_0, R.array.feat_mul, R.array.feat_1, R.array.feat_0, R.array.feat_percent);
        assertEquals("2", text(activity, R.id.result));
        AlertDialog dialog = percentDialog();
        shadowOf(dialog).clickOnItem(1); // always of the other number
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Choosing the method saves "1" and re-evaluates 20×10% as 20 × (10% of 20 = 2) = 40.
        assertEquals("40", text(activity, R.id.result));
        assertEquals("1", CalcContext.preferences.getString("percent_method", null));
    }

    /** Plain-fraction method; two percents add; a percent on the left may not be added to. */
    @Test
    public void percentRules() {
        MainActivity activity = start();
        press(activity, R.array.feat_2, R.array.feat_0, R.array.feat_0, R.array.feat_plus, R.array.feat_1, R.array.feat_0, R.array.feat_percent);
        // 200+10% adds 10% of 200, and the percent amount, 20, is shown in brackets.
        assertEquals("220  [20]", text(activity, R.id.result));
        ((EditText) activity.findViewById(R.id.input)).setText("200\u201310%"); // a pasted en dash subtracts too
        // Setting the text directly is also evaluated: 200 – 10% = 180, with the percent amount 20
        // in brackets.
        assertEquals("180  [20]", text(activity, R.id.result));
        AlertDialog dialog = percentDialog();
        shadowOf(dialog).clickOnItem(2); // always a plain fraction
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // As a plain fraction, 10% is 0.1, so 200 – 0.1 = 199.9.
        assertEquals("199.9", text(activity, R.id.result));
        press(activity, R.array.feat_clear, R.array.feat_1, R.array.feat_0, R.array.feat_percent, R.array.feat_plus, R.array.feat_5, R.array.feat_percent);
        // Two percents add as fractions: 0.1 + 0.05 = 0.15.
        assertEquals("0.15", text(activity, R.id.result));
        press(activity, R.array.feat_clear, R.array.feat_1, R.array.feat_0, R.array.feat_percent, R.array.feat_plus, R.array.feat_2);
        // 10%+2 gives an empty result, and pressing = shows an error toast instead.
        assertEquals("", text(activity, R.id.result));
        press(activity, R.array.feat_result);
        assertEquals("Invalid operation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeKeyTogglesTimeCalculation() {
        MainActivity activity = start();
        press(activity, R.array.feat_time, R.array.feat_1, R.array.feat_dot, R.array.feat_4, R.array.feat_5, R.array.feat_plus,
                R.array.feat_0, R.array.feat_dot, R.array.feat_3, R.array.feat_0);
        // The time key puts "time:" before the input, and 1.45+0.30 reads as 1 h 45 min plus 30
        // min, giving 2 h 15 min, shown as 2.15.
        assertEquals("time:1.45+0.30", text(activity, R.id.input));
        assertEquals("2.15", text(activity, R.id.result));
        press(activity, R.array.feat_result);
        // = replaces the input with the result but keeps the prefix. Clearing also keeps it, and
        // only a second time key press removes it.
        assertEquals("time:2.15", text(activity, R.id.input));
        press(activity, R.array.feat_clear);
        assertEquals("time:", text(activity, R.id.input));
        press(activity, R.array.feat_time);
        assertEquals("", text(activity, R.id.input));
    }

    /**
     * Returns the latest dialog after checking its title, so a wrong dialog fails here rather than
     * at the item click.
     */
    private static AlertDialog percentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How percent is calculated", String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    /** Long-presses the key whose long-press feature is given. */
    private static void longPress(MainActivity activity, int feature) {
        find(activity.findViewById(R.id.keyboard_container), feature).performLongClick();
        idle();
    }

    /**
     * Depth-first search that returns the first MyButton whose buttonModel labelRes equals
     * feature. Buttons without a model are skipped, and it returns null when nothing matches, so
     * longPress then stops the test with an exception.
     */
    private static View find(View view, int feature) {
        if (view instanceof MyButton && ((MyButton) view).buttonModel != null && ((MyButton) view).buttonModel.labelRes == feature)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), feature);
                if (found != null) return found;
            }
        return null;
    }
}
