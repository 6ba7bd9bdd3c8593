/*
 * Tests the menus and screen-level controls of the main calculator screen. These are the result's
 * long-press menu, the input's context menu, the options menu, the info-pane menu, the keyboard
 * scroller, the hot and custom buttons, and the theme tool. Settings reach the screen in two ways.
 * One is change, which writes a preference around a pause and resume. The other is an action that
 * finishes the screen and starts it again with its own intent, which next follows. Dialogs are
 * found through ShadowDialog and their items are clicked by position or matched by title. The
 * custom-button test alters static maps in CalcKeypad by reflection, and the @After method
 * restores them. Several helpers here are package-visible and shared with MainStateTest.
 */
package my.android.calc;

import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import app.keypad.*;
import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Snapshots of CalcKeypad's two layout maps, set only by the custom-button test; in every
     * other test they stay null, so the restore step does nothing.
     */
    private Map<Object, ButtonSpec> mainWas, altWas;

    @Test
    public void resultMenuCopiesSendsSavesAndCounts() {
        MainActivity a = start();
        // The brackets make the expression "(12+3)", and the statistics below count from that
        // text.
        press(a, R.array.feat_left_br, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_right_br);
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        resultMenu(a, R.string.menuitem_copy_result);
        // Copy puts only the result on the clipboard.
        assertEquals("15", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.notification_copied), ShadowToast.getTextOfLatestToast());
        resultMenu(a, R.string.menuitem_copy_with_expr);
        assertEquals("(12+3) = 15", clip.getPrimaryClip().getItemAt(0).getText().toString());
        resultMenu(a, R.string.menuitem_send_expr);
        // The send item starts a chooser, so the send intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // in a chooser
        assertEquals(Intent.ACTION_SEND + " (12+3) = 15\n", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        resultMenu(a, R.string.menuitem_save_to_history);
        // Saving writes the exact expression and result strings as one history row.
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history", "expression='(12+3)' AND result='15'"));
        resultMenu(a, R.string.menuitem_expr_statistics);
        // "(12+3)" is 6 characters, holds the two numbers 12 and 3, and has one level of brackets.
        assertEquals("Length: 6\nNumbers: 2\nFunctions: 0\nDeepest nesting: 1", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resultMenuNeedsAResultAndInputMenuIsTidied() {
        MainActivity a = start();
        // Long-pressing an empty result only shows a toast.
        a.findViewById(R.id.result).performLongClick();
        assertEquals(a.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
        press(a, R.array.feat_1, R.array.feat_2);
        String menu = inputMenu(a);
        // The header comes first, then the item titles, each followed by "|".
        assertTrue(menu, menu.startsWith(a.getString(R.string.menu_expression_title) + "|"));
        // With nothing selected, Copy is offered but Select all and Cut are not.
        assertTrue(menu.contains("|Copy|") && !menu.contains("|Select all|") && !menu.contains("|Cut|"));
        ((EditText) a.findViewById(R.id.input)).setSelection(0, 2); // all, so the right click is on it
        // Once the whole text is selected, Cut appears.
        assertTrue(inputMenu(a).contains("|Cut|"));
    }

    @Test
    public void keyboardKeysScrollToTheOtherKeyboard() {
        MainActivity a = start();
        // Lets pending layout and animation work finish before the scroller and the blinking key
        // are read.
        settle();
        View scroller = a.findViewById(R.id.keyboard_scroller);
        assertEquals(R.array.feat_second_kbd, key(a, R.id.b034)); // the hot button
        // The pressed state toggles over time, so two samples half a second apart show it
        // changing.
        boolean lit = a.findViewById(R.id.b034).isPressed();
        idleFor(500);
        assertNotEquals(lit, a.findViewById(R.id.b034).isPressed()); // blinks for the first-start tutorial
        // Pressing the hot button moves to the second keyboard and ends the tutorial.
        press(a, R.array.feat_second_kbd);
        settle();
        assertEquals(a.getString(R.string.tutorial_second_keyboard_button_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.b034).isPressed());
        // The scroller comes to rest with the secondary keyboard's left edge at the start of the
        // view.
        assertEquals(a.findViewById(R.id.keyboard_secondary).getLeft(), scroller.getScrollX());
        press(a, R.array.feat_prim_kbd);
        settle();
        assertEquals(0, scroller.getScrollX());
    }

    @Test
    public void hotButtonTakesTheLastOrTheFirstUsedFunction() {
        // agreed answers the licence after a plain launch, and the controller is kept for the
        // pause and resume that change needs.
        ActivityController<MainActivity> c = agreed(launch());
        MainActivity a = c.get();
        CalcContext.preferences.edit().putBoolean("allow_keyboard_sliding", true).commit();
        // Mode "0" makes the hot button take the function used most recently, so after sin then
        // cos it holds cos.
        change(c, "hotbut_usage", "0");
        press(a, R.array.feat_sin, R.array.feat_cos);
        assertEquals(R.array.feat_cos, key(a, R.id.b034));
        // The choice is kept: a new launch also shows cos on the hot button.
        assertEquals(R.array.feat_cos, key(launch().get(), R.id.b034)); // kept for the next start
        change(c, "hotbut_usage", "2");
        // Mode "2" shows the info key until a function is used.
        assertEquals(R.array.feat_hotbut_info, key(a, R.id.b034));
        press(a, R.array.feat_hotbut_info);
        assertEquals(a.getString(R.string.dialog_hotbut_info_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(a, R.array.feat_tan, R.array.feat_cos);
        // After tan then cos the button keeps tan, the first function used.
        assertEquals(R.array.feat_tan, key(a, R.id.b034));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void customButtonKeyOffersPairsAndSavingRestartsWithThePair() throws Exception {
        // Copies are taken before any change so the @After method can put the static layouts back.
        mainWas = new HashMap<>((Map<Object, ButtonSpec>) keypad("mainLayout").get(null));
        altWas = new HashMap<>((Map<Object, ButtonSpec>) keypad("altLayout").get(null));
        MainActivity a = start();
        press(a, R.array.feat_custbut_info);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no item chosen, the positive button saves nothing and the screen stays open.
        click(d, DialogInterface.BUTTON_POSITIVE); // nothing chosen: nothing saved
        assertFalse(CalcContext.preferences.contains("customizable_buttons") || a.isFinishing());
        press(a, R.array.feat_custbut_info);
        // The item at index 2 is chosen, and it is stored as "3".
        shadowOf(d).clickOnItem(2);
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", CalcContext.preferences.getString("customizable_buttons", null));
        // Saving restarts the screen with the chosen pair: square root at b014 and power at b024.
        MainActivity b = next(a);
        assertEquals(R.array.feat_sqrt, key(b, R.id.b014));
        assertEquals(R.array.feat_pow, key(b, R.id.b024));
    }

    /** CalcKeypad keeps the chosen pair for the whole process: put the keypad back for later tests. */
    @After
    @SuppressWarnings("unchecked")
    public void putKeypadBack() throws Exception {
        // Only the custom-button test sets the snapshots.
        if (mainWas == null) return;
        ((Map<Object, ButtonSpec>) keypad("mainLayout").get(null)).putAll(mainWas);
        ((Map<Object, ButtonSpec>) keypad("altLayout").get(null)).putAll(altWas);
        // putAll restores which spec sits under each key, but the snapshot shares the same
        // ButtonSpec objects, so the wide flag on sqrt and pow must be set back directly.
        for (ButtonSpec b : mainWas.values()) if (b.nameRes == R.array.feat_sqrt || b.nameRes == R.array.feat_pow) b.wide = true;
        // -1 clears the selected pair.
        keypad("selected").setInt(null, -1);
    }

    @Test
    public void mainMenuOpensHistoryHelpSettingsCoffeeAndSwitchesMode() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_result);
        Menu menu = optionsMenu(a);
        assertEquals(6, menu.size());
        Class<?>[] opened = {HistoryParentActivity.class, InfoActivity.class, SettingsActivity.class};
        // Ids 1006, 1002 and 1003 are paired by index with the history, info and settings screens
        // they must start.
        for (int i = 0; i < 3; i++) {
            assertTrue(a.onOptionsItemSelected(menu.findItem(new int[]{1006, 1002, 1003}[i])));
            assertEquals(opened[i].getName(), started(a));
        }
        a.onOptionsItemSelected(menu.findItem(1007));
        Intent coffee = shadowOf(a).getNextStartedActivity();
        // The coffee item opens a web page with ACTION_VIEW; only the action and the host are
        // compared.
        assertEquals(Intent.ACTION_VIEW + " www.buymeacoffee.com", coffee.getAction() + " " + coffee.getData().getHost());
        // In normal mode, item 1001 is titled after the radix mode it switches to.
        assertEquals(a.getString(R.string.dialog_radix_info_title), menu.findItem(1001).getTitle().toString());
        a.onOptionsItemSelected(menu.findItem(1001));
        // Choosing it sets mode 1 and restarts the screen; on the restarted screen the same item
        // offers the way back to normal mode.
        assertEquals(1, CalcContext.getMode());
        MainActivity radix = next(a);
        assertEquals(radix.getString(R.string.menuitem_normal_mode), optionsMenu(radix).findItem(1001).getTitle().toString());
    }

    @Test
    public void infoPaneMenuLeadsToTheMenuItemsAndClearAllKeepsLockedRows() {
        MainActivity a = start();
        // 1+2= stores a history row and M+ then puts the result in memory; 4= adds a second row.
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_result, R.array.feat_mp);
        press(a, R.array.feat_4, R.array.feat_result);
        // Locks the 1+2 row directly in the table, storing the string 'true'.
        CalcContext.getDatabase().execSQL("UPDATE history SET locked='true' WHERE expression=?", new Object[]{"1+2"});
        a.findViewById(R.id.infopane_menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 opens the history screen.
        shadowOf(menu).clickOnItem(0);
        assertEquals(HistoryParentActivity.class.getName(), started(a));
        a.findViewById(R.id.infopane_menu).performClick();
        // Item 2 asks for confirmation before clearing everything.
        shadowOf(menu).clickOnItem(2);
        assertEquals(a.getString(R.string.dialog_clearall_message), message(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing removes only the unlocked row, so the locked 1+2 row is the one left.
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history", "expression='1+2'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
        assertTrue(text(a, R.id.input).isEmpty() && CalcContext.memoryRegister.isEmpty());
        // Clearing everything also restarts the screen.
        next(a);
    }

    @Test
    public void themeToolFromSettingsStepsThroughThemesAndStoresTheAcceptedOne() {
        ActivityController<MainActivity> c = agreed(launch());
        // The main screen is paused while settings are on top of it, as when settings are opened
        // from it.
        c.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("view"))).setup().get();
        // Choosing the theme item closes settings at once instead of opening a list.
        s.getListView().performItemClick(null, 0, 0); // ui_theme
        assertTrue(s.isFinishing());
        c.resume();
        // Resuming the main screen restarts it with the theme tool showing.
        MainActivity t = next(c.get());
        assertEquals("Dark", text(t, R.id.select_theme_name));
        t = step(t, R.id.select_theme_left); // wraps to the last
        // Night is a pro theme, so its accept button reads Details.
        assertEquals("Night (Pro) Details", text(t, R.id.select_theme_name) + " " + text(t, R.id.select_theme_accept));
        t.findViewById(R.id.select_theme_accept).performClick();
        assertEquals(t.getString(R.string.message_pro_version_only), message(ShadowDialog.getLatestDialog()));
        // Accepting it shows the pro-only message, stores no night theme and keeps the screen
        // open.
        assertFalse("night*".equals(CalcContext.preferences.getString("ui_theme", null)) || t.isFinishing());
        t = step(step(t, R.id.select_theme_right), R.id.select_theme_right); // wraps to the first, then on
        assertEquals("Light", text(t, R.id.select_theme_name));
        t.findViewById(R.id.select_theme_accept).performClick();
        // Accepting Light stores "light", and the restarted screen hides the tool.
        assertEquals("light", CalcContext.preferences.getString("ui_theme", null));
        assertNotEquals(View.VISIBLE, next(t).findViewById(R.id.select_theme_tool).getVisibility());
    }

    /**
     * Each arrow click restarts the screen, so the next step must act on the new activity.
     */
    private static MainActivity step(MainActivity t, int button) {
        t.findViewById(button).performClick();
        return next(t);
    }

    /**
     * Answers the latest dialog with its positive button; on a new start that dialog is the
     * licence.
     */
    static ActivityController<MainActivity> agreed(ActivityController<MainActivity> c) {
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return c;
    }

    /** The finishing activity's restart: the activity it started with its own intent. */
    static MainActivity next(MainActivity a) {
        assertTrue(a.isFinishing());
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The restart must use exactly the intent the finished screen was started with.
        assertEquals(a.getIntent(), intent);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Class name of the next activity started from a; reading it removes it from the queue of
     * started activities.
     */
    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** A setting changed on the settings screen reaches the main screen when it resumes. */
    static void change(ActivityController<MainActivity> c, String key, String value) {
        // Pausing first and flagging the key in changedPreferences acts like a return from
        // settings, so resume applies the new value; idle then runs the work that resume posted.
        c.pause();
        CalcContext.preferences.edit().putString(key, value).commit();
        SettingsActivity.changedPreferences.put(key, Boolean.TRUE);
        c.resume();
        idle();
    }

    /**
     * Reads which feature the button view with this id currently holds.
     */
    private static int key(MainActivity a, int id) {
        return ((MyButton) a.findViewById(id)).buttonModel.nameRes;
    }

    static void settle() {
        // Moves the main looper on by one second so the scroll and blink timing these tests wait
        // on has passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Private CalcKeypad fields are reached by reflection so the test can copy and restore them.
     */
    private static Field keypad(String name) throws Exception {
        Field f = CalcKeypad.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Menu optionsMenu(MainActivity a) {
        // The screen fills a Robolectric menu just as it would its options menu, without opening
        // it.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void resultMenu(MainActivity a, int item) {
        // The long press must be handled for the menu dialog to appear.
        assertTrue(a.findViewById(R.id.result).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are matched by title; the test fails if no item has the wanted title.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (a.getString(item).equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        fail("no item " + a.getString(item));
    }

    /** The input's own menu as a right click opens it: "header|item|...|". */
    private static String inputMenu(MainActivity a) {
        // Opening at a point, as a right click does, shows the menu as a popup list.
        a.findViewById(R.id.input).showContextMenu(5, 5);
        idle();
        ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        // Child 0 is the header row, and its title view gives the header text.
        StringBuilder titles = new StringBuilder(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText() + "|");
        // Starting after the header views keeps only the item rows.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) titles.append(list.getItemAtPosition(i)).append('|');
        return titles.toString();
    }

    static String message(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
