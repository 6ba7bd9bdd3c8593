package my.android.calc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainStateTest {

    @Test
    public void searchKeyRunsTheActionChosenInSettings() {
        ActivityController<MainActivity> c = agreed(launch());
        MainActivity a = c.get();
        assertFalse(search(c, "0"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(search(c, "2"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        search(c, "3");
        assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        press(a, R.array.feat_1, R.array.feat_2);
        search(c, "4");
        assertEquals("time:12", text(a, R.id.input));
        search(c, "4");
        assertEquals("12", text(a, R.id.input));
        search(c, "6");
        settle();
        assertFalse(CalcContext.keyboardController.isScrolledToStart());
        search(c, "5");
        assertEquals(a.getString(R.string.dialog_clearall_message), message(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        search(c, "1");
        assertEquals(1, CalcContext.getMode());
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inputResultAndMemoryOutliveRecreationAndRestart() {
        ActivityController<MainActivity> c = agreed(launch());
        press(c.get(), R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_mp);
        String memory = text(c.get(), R.id.mem);
        assertTrue(memory.contains("15"));
        c.recreate();
        idle();
        assertEquals("12+3", text(c.get(), R.id.input));
        assertEquals("15", text(c.get(), R.id.result));
        assertEquals(memory, text(c.get(), R.id.mem));
        c.pause().stop().destroy();
        MainActivity b = launch().get();
        assertEquals("12+3", text(b, R.id.input));
        assertEquals("15", text(b, R.id.result));
        assertEquals(memory, text(b, R.id.mem));
    }

    @Test
    public void expressionIsStoredAndClearedOnAStartAfterTheAutoCleanTime() {
        ActivityController<MainActivity> c = agreed(launch());
        CalcContext.preferences.edit().putString("expression_auto_clean", "5").commit();
        press(c.get(), R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        MainActivity b = reopenAfter(c, 6).get();
        assertEquals("", text(b, R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history", "expression='12+3' AND result='15'"));
    }

    @Test
    public void autoCleanKeepsTheExpressionWithinItsTimeWhenOffAndAfterSettings() {
        ActivityController<MainActivity> c = agreed(launch());
        CalcContext.preferences.edit().putString("expression_auto_clean", "5").commit();
        press(c.get(), R.array.feat_1, R.array.feat_2);
        c = reopenAfter(c, 4);
        assertEquals("12", text(c.get(), R.id.input));
        CalcContext.preferences.edit().putString("expression_auto_clean", "0").commit();
        c = reopenAfter(c, 60);
        assertEquals("12", text(c.get(), R.id.input));
        CalcContext.preferences.edit().putString("expression_auto_clean", "5").commit();
        c.pause().stop();
        Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        back(6);
        c.restart().resume();
        assertEquals("12", text(c.get(), R.id.input));
    }

    @Test
    public void unopenableDatabaseShowsDialog11WhoseCloseFinishes() {
        MainActivity a = agreed(launchWithoutDatabase()).get();
        assertNull(CalcContext.getDatabase());
        Dialog d = shown(a.getString(R.string.text_dialog_db_problem));
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void databaseDialogRebootRestartsAndClearOpensTheAppDetails() {
        MainActivity a = agreed(launchWithoutDatabase()).get();
        click(shown(a.getString(R.string.text_dialog_db_problem)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        Intent reboot = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getIntent(), reboot);
        MainActivity b = Robolectric.buildActivity(MainActivity.class, reboot).setup().get();
        click(shown(b.getString(R.string.text_dialog_db_problem)), DialogInterface.BUTTON_NEUTRAL);
        Intent details = shadowOf(b).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:my.android.calc", details.getDataString());
        assertTrue(b.isFinishing());
    }

    /** The first start in a process, with a folder where the database file goes. */
    private static ActivityController<MainActivity> launchWithoutDatabase() {
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("cubecalc.db").mkdirs());
        if (CalcContext.activity != null) CalcContext.setMode(0); // while the last screen's editor is there
        CalcContext.expressionEditor = null;
        CalcContext.keyboardController = null;
        return launch();
    }

    private static ActivityController<MainActivity> agreed(ActivityController<MainActivity> c) {
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return c;
    }

    /** Leaves the screen, lets the given minutes pass since it was last shown, and opens it again. */
    private static ActivityController<MainActivity> reopenAfter(ActivityController<MainActivity> c, int minutes) {
        c.pause().stop().destroy();
        back(minutes);
        return launch();
    }

    private static void back(int minutes) {
        long last = CalcContext.preferences.getLong("time_last_created_main_activity", 0);
        CalcContext.preferences.edit().putLong("time_last_created_main_activity", last - minutes * 60000L).commit();
    }

    /** A setting changed on the settings screen reaches the main screen when it resumes. */
    private static boolean search(ActivityController<MainActivity> c, String usage) {
        c.pause();
        CalcContext.preferences.edit().putString("search_button_usage", usage).commit();
        SettingsActivity.changedPreferences.put("search_button_usage", Boolean.TRUE);
        c.resume();
        settle();
        boolean consumed = c.get().onSearchRequested();
        idle();
        return consumed;
    }

    private static Dialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(android.R.id.message) != null && message.equals(message(d))) return d;
        throw new AssertionError("no dialog: " + message);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
