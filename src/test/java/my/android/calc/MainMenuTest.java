package my.android.calc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.keypad.ButtonSpec;
import app.keypad.CalcKeypad;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void resultMenuCopiesResultAndExpressionAndSendsThem() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        resultMenu(a, R.string.menuitem_copy_result);
        assertEquals("15", clip(a));
        assertEquals(a.getString(R.string.notification_copied), ShadowToast.getTextOfLatestToast());
        resultMenu(a, R.string.menuitem_copy_with_expr);
        assertEquals("12+3 = 15", clip(a));
        resultMenu(a, R.string.menuitem_send_expr);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("12+3 = 15\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void resultMenuSavesToHistoryAndShowsStatistics() {
        MainActivity a = start();
        press(a, R.array.feat_left_br, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_right_br);
        resultMenu(a, R.string.menuitem_save_to_history);
        try (Cursor c = CalcContext.getDatabase().query("history", null, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("(12+3)", c.getString(c.getColumnIndexOrThrow("expression")));
            assertEquals("15", c.getString(c.getColumnIndexOrThrow("result")));
        }
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        resultMenu(a, R.string.menuitem_expr_statistics);
        assertEquals("Length: 6\nNumbers: 2\nFunctions: 0\nDeepest nesting: 1", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resultMenuNeedsAResultAndInputMenuHasItsTitle() {
        MainActivity a = start();
        a.findViewById(R.id.result).performLongClick();
        assertEquals(a.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
        press(a, R.array.feat_1, R.array.feat_2);
        List<String> menu = inputMenu(a);
        assertEquals(a.getString(R.string.menu_expression_title), menu.get(0));
        assertTrue(menu.contains(a.getString(android.R.string.copy)));
        assertFalse(menu.contains(a.getString(android.R.string.selectAll)));
        assertFalse(menu.contains(a.getString(android.R.string.cut)));
        ((android.widget.EditText) a.findViewById(R.id.input)).setSelection(0, 2); // all, so the right click is on it
        assertTrue(inputMenu(a).contains(a.getString(android.R.string.cut)));
    }

    /** The input's own menu, as a right click opens it: its header, then its items. */
    private static List<String> inputMenu(MainActivity a) {
        a.findViewById(R.id.input).showContextMenu(5, 5);
        idle();
        ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        titles.add(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        return titles;
    }

    @Test
    public void keyboardKeysScrollToTheOtherKeyboard() {
        MainActivity a = start();
        settle();
        View scroller = a.findViewById(R.id.keyboard_scroller);
        assertEquals(R.array.feat_second_kbd, key(a, R.id.b034));
        press(a, R.array.feat_second_kbd);
        settle();
        assertEquals(a.findViewById(R.id.keyboard_secondary).getLeft(), scroller.getScrollX());
        assertTrue(scroller.getScrollX() > 0);
        press(a, R.array.feat_prim_kbd);
        settle();
        assertEquals(0, scroller.getScrollX());
    }

    @Test
    public void hotButtonFollowsItsUsageSetting() {
        ActivityController<MainActivity> c = agreed(launch());
        MainActivity a = c.get();
        CalcContext.preferences.edit().putBoolean("allow_keyboard_sliding", true).commit();
        change(c, "hotbut_usage", "3");
        assertEquals(R.array.feat_ms, key(a, R.id.b034));
        change(c, "hotbut_usage", "0"); // the last used function
        press(a, R.array.feat_sin, R.array.feat_cos);
        assertEquals(R.array.feat_cos, key(a, R.id.b034));
        assertEquals(R.array.feat_cos, key(agreed(launch()).get(), R.id.b034)); // kept for the next start
        a = c.get();
        change(c, "hotbut_usage", "2"); // the first used function, then fixed
        assertEquals(R.array.feat_hotbut_info, key(a, R.id.b034));
        press(a, R.array.feat_hotbut_info);
        assertEquals(a.getString(R.string.dialog_hotbut_info_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(a, R.array.feat_tan, R.array.feat_cos);
        assertEquals(R.array.feat_tan, key(a, R.id.b034));
    }

    @Test
    public void customButtonKeyOffersPairsAndSavingRestartsWithThePair() throws Exception {
        Runnable restore = keepKeypad();
        try {
            MainActivity a = start();
            press(a, R.array.feat_custbut_info);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            click(d, DialogInterface.BUTTON_POSITIVE); // nothing chosen: nothing saved
            assertFalse(CalcContext.preferences.contains("customizable_buttons"));
            assertFalse(a.isFinishing());
            press(a, R.array.feat_custbut_info);
            shadowOf(d).clickOnItem(2);
            click(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals("3", CalcContext.preferences.getString("customizable_buttons", null));
            MainActivity b = next(a);
            assertEquals(R.array.feat_sqrt, key(b, R.id.b014));
            assertEquals(R.array.feat_pow, key(b, R.id.b024));
        } finally {
            restore.run();
        }
    }

    @Test
    public void mainMenuOpensHistoryHelpSettingsCoffeeAndSwitchesMode() {
        MainActivity a = start();
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());
        assertTrue(a.onOptionsItemSelected(menu.findItem(1006)));
        assertEquals(a.getString(R.string.historyisempty), ShadowToast.getTextOfLatestToast());
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_result);
        a.onOptionsItemSelected(menu.findItem(1006));
        assertEquals(HistoryParentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(1002));
        assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(1003));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(menu.findItem(1007));
        Intent coffee = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, coffee.getAction());
        assertEquals("www.buymeacoffee.com", coffee.getData().getHost());
        assertEquals(a.getString(R.string.dialog_radix_info_title), menu.findItem(1001).getTitle().toString());
        a.onOptionsItemSelected(menu.findItem(1001));
        assertEquals(1, CalcContext.getMode());
        MainActivity radix = next(a);
        menu = new RoboMenu(radix);
        radix.onCreateOptionsMenu(menu);
        assertEquals(radix.getString(R.string.menuitem_normal_mode), menu.findItem(1001).getTitle().toString());
    }

    @Test
    public void infoPaneMenuOffersTheMainMenuAndClearAllKeepsLockedRows() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_result, R.array.feat_mp);
        press(a, R.array.feat_4, R.array.feat_result);
        CalcContext.getDatabase().execSQL("UPDATE history SET locked='true' WHERE expression=?", new Object[]{"1+2"});
        a.findViewById(R.id.infopane_menu).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.menuitem_history) + " [HIST]", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals(HistoryParentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.infopane_menu).performClick();
        idle();
        shadowOf(menu).clickOnItem(2);
        idle();
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_clearall_message), message(clear));
        click(clear, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
        a.showDialog(10);
        click(clear, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history", "expression='1+2'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
        assertEquals("", text(a, R.id.input));
        assertTrue(CalcContext.memoryRegister.isEmpty());
        assertEquals(a.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(a).getClass().getName());
    }

    @Test
    public void themeToolFromSettingsStepsThroughThemesAndStoresTheAcceptedOne() {
        ActivityController<MainActivity> c = agreed(launch());
        c.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("view"))).setup().get();
        s.getListView().performItemClick(null, 0, 0); // ui_theme
        assertTrue(s.isFinishing());
        c.resume();
        MainActivity t = next(c.get());
        assertEquals(View.VISIBLE, t.findViewById(R.id.select_theme_tool).getVisibility());
        assertEquals("Dark", text(t, R.id.select_theme_name));
        t.findViewById(R.id.select_theme_right).performClick();
        t = next(t);
        assertEquals("Light", text(t, R.id.select_theme_name));
        t.findViewById(R.id.select_theme_accept).performClick();
        assertEquals("light", CalcContext.preferences.getString("ui_theme", null));
        t = next(t);
        assertNotEquals(View.VISIBLE, t.findViewById(R.id.select_theme_tool).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.input).getVisibility());
    }

    @Test
    public void proThemeInToolShowsTheProDialogInsteadOfStoring() {
        ActivityController<MainActivity> c = agreed(launch());
        MainActivity.loadThemeSetting(c.get());
        c.pause().resume();
        MainActivity t = next(c.get());
        t.findViewById(R.id.select_theme_left).performClick(); // wraps to the last theme
        t = next(t);
        assertEquals("Night (Pro)", text(t, R.id.select_theme_name));
        assertEquals(t.getString(R.string.button_details), text(t, R.id.select_theme_accept));
        t.findViewById(R.id.select_theme_accept).performClick();
        idle();
        assertEquals(t.getString(R.string.message_pro_version_only), message(ShadowDialog.getLatestDialog()));
        assertFalse(CalcContext.preferences.contains("ui_theme"));
        assertFalse(t.isFinishing());
        t.onBackPressed(); // leaves the tool
        assertNull(MainActivity.selectedTheme);
        assertTrue(t.isFinishing());
    }

    private static ActivityController<MainActivity> agreed(ActivityController<MainActivity> c) {
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return c;
    }

    /** The finishing activity's restart: the activity it started with its own intent. */
    private static MainActivity next(MainActivity a) {
        assertTrue(a.isFinishing());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A setting changed on the settings screen reaches the main screen when it resumes. */
    private static void change(ActivityController<MainActivity> c, String key, String value) {
        c.pause();
        CalcContext.preferences.edit().putString(key, value).commit();
        SettingsActivity.changedPreferences.put(key, Boolean.TRUE);
        c.resume();
        idle();
    }

    private static int key(MainActivity a, int id) {
        return ((MyButton) a.findViewById(id)).buttonModel.nameRes;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** CalcKeypad keeps the chosen pair in statics for the whole process: put them back afterwards. */
    @SuppressWarnings("unchecked")
    private static Runnable keepKeypad() throws Exception {
        Field selected = CalcKeypad.class.getDeclaredField("selected");
        Field main = CalcKeypad.class.getDeclaredField("mainLayout");
        Field alt = CalcKeypad.class.getDeclaredField("altLayout");
        for (Field f : new Field[]{selected, main, alt}) f.setAccessible(true);
        int was = selected.getInt(null);
        Map<Object, ButtonSpec> mainWas = new HashMap<>((Map<Object, ButtonSpec>) main.get(null));
        Map<Object, ButtonSpec> altWas = new HashMap<>((Map<Object, ButtonSpec>) alt.get(null));
        Map<ButtonSpec, boolean[]> flags = new HashMap<>();
        for (ButtonSpec b : mainWas.values()) flags.put(b, new boolean[]{b.wide, b.enabled});
        return () -> {
            try {
                selected.setInt(null, was);
                ((Map<Object, ButtonSpec>) main.get(null)).putAll(mainWas);
                ((Map<Object, ButtonSpec>) alt.get(null)).putAll(altWas);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            flags.forEach((b, f) -> { b.wide = f[0]; b.enabled = f[1]; });
        };
    }

    private static void resultMenu(MainActivity a, int item) {
        assertTrue(a.findViewById(R.id.result).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.menu_result_title), shadowOf(menu).getTitle().toString());
        int index = itemIndex(menu, a.getString(item));
        assertNotEquals(-1, index);
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    private static int itemIndex(AlertDialog menu, String title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) return i;
        return -1;
    }

    private static String clip(MainActivity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
