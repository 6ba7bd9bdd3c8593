/*
 * Tests how the main screen keeps and restores state across setting changes, recreation and
 * restarts. It covers the search key's configurable action, the saved input, result and memory,
 * the auto-clean of old expressions, and the dialog for a database that cannot be opened. Settings
 * go through MainMenuTest's change and next helpers. The passing of time is simulated by moving
 * back the stored time at which the screen was last created. The database test resets
 * CalcContext's static state so its launch runs as the first one in the process.
 */
package my.android.calc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static my.android.calc.MainMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainStateTest {

    @Test
    public void searchKeyRunsTheActionChosenInSettings() {
        ActivityController<MainActivity> c = agreed(launch());
        MainActivity a = c.get();
        // Usage "0" leaves the search key unhandled and starts nothing.
        assertFalse(search(c, "0"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(search(c, "2"));
        assertEquals(SettingsActivity.class.getName(), started(a));
        search(c, "3");
        assertEquals(InfoActivity.class.getName(), started(a));
        press(a, R.array.feat_1, R.array.feat_2);
        search(c, "4");
        // Usage "4" toggles a "time:" prefix on the input: one press adds it, the next removes it.
        assertEquals("time:12", text(a, R.id.input));
        search(c, "4");
        assertEquals("12", text(a, R.id.input));
        // Usage "6" scrolls the keyboard away from its start.
        search(c, "6");
        settle();
        assertFalse(CalcContext.keyboardController.isScrolledToStart());
        search(c, "5");
        assertEquals(a.getString(R.string.dialog_clearall_message), message(ShadowDialog.getLatestDialog()));
        // Usage "1" switches to mode 1, which restarts the screen.
        search(c, "1");
        assertEquals(1, CalcContext.getMode());
        next(a);
    }

    @Test
    public void inputResultAndMemoryOutliveRecreationAndRestart() {
        ActivityController<MainActivity> c = agreed(launch());
        press(c.get(), R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_mp);
        // The memory view must end with the stored 15.
        String shown = "12+3 15 " + text(c.get(), R.id.mem);
        assertTrue(shown.endsWith(" 15"));
        // A configuration recreation keeps the screen as it was.
        c.recreate();
        assertEquals(shown, screen(c.get()));
        c.pause().stop().destroy();
        // Even a full destroy followed by a new launch brings it back.
        assertEquals(shown, screen(launch().get()));
    }

    @Test
    public void autoCleanStoresAndClearsTheExpressionOnlyOnAStartAfterItsTime() {
        ActivityController<MainActivity> c = agreed(launch());
        // Expressions older than 5 minutes are to be cleaned on a later start.
        CalcContext.preferences.edit().putString("expression_auto_clean", "5").commit();
        press(c.get(), R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        // 4 minutes is within the limit, so the input survives.
        c = reopenAfter(c, 4);
        assertEquals("12+3", text(c.get(), R.id.input));
        c.pause().stop();
        // Coming back from settings after 6 minutes restarts the same activity rather than
        // creating a new one, and the input is kept.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause(); // back from the settings
        back(6);
        c.restart().resume();
        assertEquals("12+3", text(c.get(), R.id.input));
        // "0" turns auto-clean off, so even 60 minutes later the input stays and nothing goes to
        // history.
        CalcContext.preferences.edit().putString("expression_auto_clean", "0").commit();
        c = reopenAfter(c, 60);
        assertEquals("12+3", text(c.get(), R.id.input));
        assertEquals(0, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
        CalcContext.preferences.edit().putString("expression_auto_clean", "5").commit();
        // A new start 6 minutes later is past the 5-minute limit: the input is cleared and saved
        // to history with its result, 15.
        c = reopenAfter(c, 6);
        assertEquals("", text(c.get(), R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history", "expression='12+3' AND result='15'"));
    }

    @Test
    public void unopenableDatabaseShowsDialog11ToRebootClearOrClose() {
        // A directory at the database path stops the database file from being opened.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("cubecalc.db").mkdirs()); // a folder in its place
        // Static state is reset so the launch behaves as the first one in the process.
        CalcContext.setMode(0); // then as on the first start in a process:
        CalcContext.expressionEditor = null;
        CalcContext.keyboardController = null;
        MainActivity a = agreed(launch()).get();
        assertNull(CalcContext.getDatabase());
        // The first-start priority dialog is still shown; saving keeps "On", which is stored as
        // "1".
        click(ShadowDialog.getShownDialogs().get(KeypadTest.shownTitles().indexOf("Operator priority")), DialogInterface.BUTTON_POSITIVE); // first start: Save "On"
        assertEquals("1", CalcContext.preferences.getString("operations_priority", null));
        // The positive button restarts the screen with its own intent.
        click(databaseDialog(a), DialogInterface.BUTTON_POSITIVE);
        Intent reboot = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getIntent(), reboot);
        assertTrue(a.isFinishing());
        MainActivity b = Robolectric.buildActivity(MainActivity.class, reboot).setup().get();
        // The neutral button opens the system's details page for this package.
        click(databaseDialog(b), DialogInterface.BUTTON_NEUTRAL);
        Intent details = shadowOf(b).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:my.android.calc", details.getAction() + " " + details.getDataString());
        assertTrue(b.isFinishing());
        MainActivity d = launch().get();
        // The negative button only closes the screen and starts nothing.
        click(databaseDialog(d), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    private static String screen(MainActivity a) {
        return text(a, R.id.input) + " " + text(a, R.id.result) + " " + text(a, R.id.mem);
    }

    /** Leaves the screen, lets the given minutes pass since it was last shown, and opens it again. */
    private static ActivityController<MainActivity> reopenAfter(ActivityController<MainActivity> c, int minutes) {
        c.pause().stop().destroy();
        back(minutes);
        return launch();
    }

    private static void back(int minutes) {
        // The default 0 applies if no creation time has been stored yet.
        long last = CalcContext.preferences.getLong("time_last_created_main_activity", 0);
        // Minutes become milliseconds, so 6 minutes moves the stored time back by 360000.
        CalcContext.preferences.edit().putLong("time_last_created_main_activity", last - minutes * 60000L).commit();
    }

    private static boolean search(ActivityController<MainActivity> c, String usage) {
        change(c, "search_button_usage", usage);
        // Settles after the change so the new usage is in place before the search is requested.
        settle();
        boolean consumed = c.get().onSearchRequested();
        idle();
        return consumed;
    }

    private static Dialog databaseDialog(MainActivity a) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(android.R.id.message) != null && message(d).equals(a.getString(R.string.text_dialog_db_problem))) return d;
        throw new AssertionError("no dialog 11");
    }
}
