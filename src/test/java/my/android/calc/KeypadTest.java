/*
 * Drives the main calculator screen under Robolectric by pressing keypad features and reading the
 * input, result and info views, the history table, and the toasts and dialogs the screen produces.
 * Most tests begin from start(). The tests about first use call launch() directly so they can
 * answer the licence, welcome and priority dialogs themselves. Settings are written to
 * CalcContext.preferences and only show on a newly built activity, so several tests relaunch the
 * screen or follow its restart intent. The private helpers check a failed "=" press and collect
 * dialog titles, and MainStateTest reuses shownTitles.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    @Test
    public void typedExpressionIsPreviewedEvaluatedAndStoredInHistory() {
        // Typing alone fills the preview: 12+3 shows 15 in the result view before "=" is pressed.
        MainActivity activity = start();
        press(activity, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        assertEquals("12+3", text(activity, R.id.input));
        assertEquals("15", text(activity, R.id.result));
        // "=" moves the result into the input and writes one history row.
        press(activity, R.array.feat_result);
        assertEquals("15", text(activity, R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
    }

    /** The bottom-row setting places zero, dot and percent; a letter it does not know leaves the key its own. */
    @Test
    public void bottomRowLayoutSettingPlacesZeroDotAndPercent() {
        MainActivity activity = start();
        // The view ids are taken from the default layout first, so after a relaunch the test can
        // tell which slot each key has moved to.
        int zero = key(activity, R.array.feat_0).getId(), dot = key(activity, R.array.feat_dot).getId();
        int percent = key(activity, R.array.feat_percent).getId();
        CalcContext.preferences.edit().putString("bottom_buttons_layout", "dzc").commit();
        // The layout is read when the activity is built, which is why each preference change is
        // followed by a new launch.
        activity = launch().get();
        // With "dzc" the dot key takes the view that held zero, and zero takes the dot's view.
        assertEquals(zero, key(activity, R.array.feat_dot).getId());
        assertEquals(dot, key(activity, R.array.feat_0).getId());
        CalcContext.preferences.edit().putString("bottom_buttons_layout", "zdC").commit();
        activity = launch().get();
        assertEquals(percent, key(activity, R.array.feat_percent).getId());
    }

    /** First start: priority and welcome dialogs and the tutorial once, licence until agreed; disagree closes. */
    @Test
    public void firstStartAsksLicenceUntilAgreedAndShowsWelcomeAndPriorityOnce() {
        MainActivity first = launch().get();
        // Titles pile up in ShadowDialog's shown list for the whole test, so the list after the
        // second launch still begins with these three.
        assertEquals(Arrays.asList("Operator priority", "Welcome", "License agreement"), shownTitles());
        // The first start also shows the tutorial toast for the second-keyboard button.
        assertEquals(first.getString(R.string.tutorial_second_keyboard_button_start), ShadowToast.getTextOfLatestToast());
        // Declining the licence finishes the activity and stores no consent.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(first).contains("license_consent"));

        MainActivity second = launch().get();
        // Only one title is added, because the second start asks for the licence again but not for
        // priority or welcome.
        assertEquals(Arrays.asList("Operator priority", "Welcome", "License agreement", "License agreement"), shownTitles());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ShadowToast.shownToastCount()); // no tutorial on a later start
        assertTrue(PreferenceManager.getDefaultSharedPreferences(second).contains("license_consent"));
        assertFalse(second.isFinishing());
    }

    @Test
    public void priorityOffChosenAtFirstStartIsAppliedAfterRestart() {
        MainActivity activity = startWithoutPriority();
        // 2+3×4 is worked left to right as (2+3)×4 = 20 rather than 14, and the info pane reads
        // "WOP".
        press(activity, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_mul, R.array.feat_4);
        assertEquals("20", text(activity, R.id.result));
        assertEquals("WOP", text(activity, R.id.infopane_ans));
    }

    /** Without priority, only ordinary operators lose theirs: postfix !, % labels and right-assoc ^ stay. */
    @Test
    public void priorityOffKeepsPostfixPercentAndPowerRules() {
        MainActivity activity = startWithoutPriority();
        // The factorial still binds to the 3 alone: 2+3! = 2+6 = 8, not 5! = 120.
        press(activity, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_factorial);
        assertEquals("8", text(activity, R.id.result));
        press(activity, R.array.feat_clear, R.array.feat_2, R.array.feat_pow, R.array.feat_3, R.array.feat_pow, R.array.feat_2);
        assertEquals("64", text(activity, R.id.result));
        // 200+10% gives 220, and the percent amount, 20, is shown in brackets.
        press(activity, R.array.feat_clear, R.array.feat_2, R.array.feat_0, R.array.feat_0, R.array.feat_plus, R.array.feat_1, R.array.feat_0, R.array.feat_percent);
        assertEquals("220  [20]", text(activity, R.id.result));
    }

    /** Errors: the preview tells or blanks, "=" keeps the input and shows a toast. */
    @Test
    public void divisionByZeroInvalidExpressionAndUnclosedBracketAreReported() {
        MainActivity activity = start();
        // The preview reports division by zero as soon as the divisor is typed.
        press(activity, R.array.feat_5, R.array.feat_div, R.array.feat_0);
        assertEquals("Division by zero", text(activity, R.id.result));
        assertEvaluationFails(activity, "5÷0", "Division by zero");
        // A failed evaluation adds nothing to history.
        assertEquals(0, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));

        // A leading operator leaves the preview blank instead of showing a message.
        press(activity, R.array.feat_clear, R.array.feat_div, R.array.feat_5);
        assertEquals("", text(activity, R.id.result));
        assertEvaluationFails(activity, "÷5", "Invalid expression");

        press(activity, R.array.feat_clear, R.array.feat_2, R.array.feat_mul, R.array.feat_left_br, R.array.feat_3, R.array.feat_plus, R.array.feat_4);
        // The preview works out the unclosed bracket as if it were closed, 2×(3+4) = 14; only "="
        // rejects it.
        assertEquals("14", text(activity, R.id.result));
        assertEvaluationFails(activity, "2×(3+4", "Incomplete expression");
    }

    private static void assertEvaluationFails(MainActivity activity, String input, String toast) {
        // Toasts from earlier presses are cleared, so the latest toast can only come from this
        // "=".
        ShadowToast.reset();
        press(activity, R.array.feat_result);
        assertEquals(input, text(activity, R.id.input));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Agrees to the licence, picks "Off" in the priority dialog, confirms, and starts again. */
    private static MainActivity startWithoutPriority() {
        MainActivity activity = start();
        // The priority dialog is looked up by its title because other dialogs sit next to it in
        // the same shown list.
        AlertDialog priority = (AlertDialog) ShadowDialog.getShownDialogs().get(shownTitles().indexOf("Operator priority"));
        shadowOf(priority).clickOnItem(1);
        click(priority, DialogInterface.BUTTON_POSITIVE);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Saving the choice finishes the screen, and the intent it started is built into a new
        // activity that reads the new setting.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    /**
     * Lists the titles of every dialog shown so far in the test, in the order they were shown;
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        return titles;
    }
}
