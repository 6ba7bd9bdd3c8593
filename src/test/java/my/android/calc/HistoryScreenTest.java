/*
 * Robolectric tests cover the history screen. Each test evaluates expressions on the main screen,
 * opens the history through menu item 1006, and checks tabs, list rows, context menus, clipboard,
 * share intents and the stored table. Opening is done by hand. open builds HistoryParentActivity
 * from the intent the main screen started for a result, tab builds the current tab's
 * HistoryActivity, and backToMain hands the host's result to the main screen. The fields request,
 * history and parent carry this state between those helpers and fling, so open must run before any
 * of them. rows reads CalcContext's database directly to check what was stored.
 */
package my.android.calc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
    /**
     * The main screen's for-result request; backToMain replies with its intent.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * The host's lifecycle controller, kept so a test can pause and stop the host.
     */
    private ActivityController<HistoryParentActivity> history;
    /**
     * The host activity; fling sends its touches here and menu clicks go to it.
     */
    private HistoryParentActivity parent;

    /**
     * A fling from x 400 to 50 moves to tab 1, which lists no rows here, and a fling from 50 to
     * 400 moves back.
     */
    @Test
    public void menuOpensHistoryOfEvaluatedRowsAndSwipeSwitchesTabs() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        HistoryActivity list = open(main);
        assertEquals(HistoryParentActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("History (1)", list.getTitle().toString());
        assertEquals("12+3", shown(row(list, 0), R.id.expression));
        assertEquals("15", shown(row(list, 0), R.id.result));
        fling(400, 50);
        assertEquals(1, parent.getTabHost().getCurrentTab());
        assertEquals(0, tab().getListAdapter().getCount());
        fling(50, 400);
        assertEquals(0, parent.getTabHost().getCurrentTab());
        fling(50, 400); // nothing before the first tab
        assertEquals(0, parent.getTabHost().getCurrentTab());
        fling(400, 50);
        // The host is paused and stopped while tab 1 is current, so the next open shows that tab.
        history.pause().stop();
        open(main); // reopens on the tab last shown
        assertEquals(1, parent.getTabHost().getCurrentTab());
    }

    @Test
    public void tappedRowAsksOnceThenTakesExpressionBackToMainScreen() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        press(main, R.array.feat_clear);
        HistoryActivity list = open(main);
        list.getListView().performItemClick(row(list, 0), 0, 0);
        // Choosing from the row's dialog and confirming stores the choice as history_click "2", so
        // later taps do not ask.
        choose("Use the expression");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        assertEquals("2", CalcContext.preferences.getString("history_click", null));
        // The cleared input takes the row's expression once the host's result arrives.
        backToMain(main);
        assertEquals("12+3", text(main, R.id.input));
    }

    @Test
    public void rowAndWholeListAreCopiedAndSent() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        HistoryActivity list = open(main);
        // Copying the expression and result joins them as "12+3 = 15". Sending only the result
        // adds a trailing newline.
        contextMenu(list, 0, "Copy", "Expression and result");
        assertEquals("12+3 = 15", clip());
        contextMenu(list, 0, "Send", "Result");
        assertEquals("15\n", sent(main));
        // Host menu items 1 and 2 copy and send the whole list, which starts with a newline and
        // puts each row on its own line.
        assertTrue(shadowOf(parent).clickMenuItem(1));
        assertEquals("\n12+3 = 15\n", clip());
        assertTrue(shadowOf(parent).clickMenuItem(2));
        assertEquals("\n12+3 = 15\n", sent(main));
    }

    @Test
    public void lockingWithCommentMovesRowToLockedTabWhereCommentChanges() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        HistoryActivity list = open(main);
        // Locking takes the row off tab 0, so its title count drops to 0. The locked tab shows the
        // comment and the lock mark.
        contextMenu(list, 0, "Lock and comment");
        commentField().setText("tax");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("History (0)", list.getTitle().toString());
        fling(400, 50);
        HistoryActivity locked = tab();
        assertEquals("tax", shown(row(locked, 0), R.id.comment));
        assertEquals(View.VISIBLE, row(locked, 0).findViewById(R.id.locked).getVisibility());
        contextMenu(locked, 0, "Change comment");
        assertEquals("tax", commentField().getText().toString());
        // The neutral button empties the comment field and leaves the dialog for the positive
        // button.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", commentField().getText().toString());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // An empty comment is stored as SQL NULL, which rows shows as "null", and the comment view
        // is hidden.
        assertEquals("[12+3|15|true|null]", rows());
        assertEquals(View.GONE, row(locked, 0).findViewById(R.id.comment).getVisibility());
    }

    @Test
    public void editedExpressionOfLockedRowReplacesItOnEquals() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        // The row is marked locked with a comment straight in the table, in the same form that
        // locking stores.
        CalcContext.getDatabase().execSQL("UPDATE history SET locked='true', comment='tax'");
        open(main);
        fling(400, 50);
        contextMenu(tab(), 0, "Edit expression");
        backToMain(main);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // replace the input "15"
        assertEquals("12+3", text(main, R.id.input));
        evaluate(main, R.array.feat_plus, R.array.feat_1);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // replace the record
        // The edit replaces the same row: its lock and comment remain, and no second row is added.
        assertEquals("[12+3+1|16|true|tax]", rows());
    }

    @Test
    public void deletedRowsGoAndDeleteAllKeepsLockedRows() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_plus, R.array.feat_1);
        CalcContext.getDatabase().execSQL("UPDATE history SET locked='true'");
        // Three rows result: locked 1+1, then 2+2 and 3+3. Tab 0 lists the unlocked rows newest
        // first, so row 0 is 3+3.
        evaluate(main, R.array.feat_2, R.array.feat_plus, R.array.feat_2);
        evaluate(main, R.array.feat_3, R.array.feat_plus, R.array.feat_3);
        HistoryActivity list = open(main);
        contextMenu(list, 0, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("2+2", shown(row(list, 0), R.id.expression));
        // Host menu item 3, once confirmed, deletes every unlocked row and leaves only the locked
        // 1+1. The list stays open.
        assertTrue(shadowOf(parent).clickMenuItem(3));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[1+1|2|true|null]", rows());
        assertFalse(list.isFinishing());
        fling(400, 50);
        HistoryActivity locked = tab();
        contextMenu(locked, 0, "Delete");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // locked rows ask first
        assertEquals("[]", rows());
        // Deleting the last row closes the tab and shows the empty-history toast.
        assertTrue(locked.isFinishing());
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberLimitDropsOldestUnlockedRowWhenARowIsRecorded() {
        // With a limit of 10, one locked row 0 and ten unlocked rows 1 to 10 are stored. Recording
        // 1+1 makes eleven unlocked rows, so row 1, the oldest unlocked one, is dropped while the
        // locked row stays first.
        prefs().putString("history_number_limit", "10").commit();
        MainActivity main = start();
        CalcContext.getDatabase().execSQL("INSERT INTO history(expression, result, locked) VALUES('0', '0', 'true')");
        for (int i = 1; i <= 10; i++)
            CalcContext.getDatabase().execSQL("INSERT INTO history(expression, result) VALUES(?, ?)", new Object[]{i, i});
        evaluate(main, R.array.feat_1, R.array.feat_plus, R.array.feat_1);
        assertTrue(rows(), rows().startsWith("[0|0|true|null, 2|2|"));
        assertTrue(rows(), rows().endsWith(", 10|10|0|null, 1+1|2|0|null]"));
    }

    @Test
    public void ageLimitDropsOldUnlockedRowsWhenTheAppStartsAgain() {
        MainActivity main = start();
        evaluate(main, R.array.feat_1, R.array.feat_plus, R.array.feat_1);
        // Two rows are given an update time far in the past, one unlocked and one locked.
        CalcContext.getDatabase().execSQL("INSERT INTO history(expression, result, updated) VALUES('old', '1', '2000-01-01 00:00:00')");
        CalcContext.getDatabase().execSQL("INSERT INTO history(expression, result, updated, locked) VALUES('kept', '2', '2000-01-01 00:00:00', 'true')");
        prefs().putString("history_time_limit", "2").commit(); // one day
        // The age limit takes effect on the next launch: the old unlocked row goes, while the
        // locked row and the fresh 1+1 stay.
        launch();
        assertEquals("[1+1|2|0|null, kept|2|true|null]", rows());
    }

    @Test
    public void emptyHistoryStaysClosedAndResultSettingTakesTappedResultAtOnce() {
        // history_click "3" inserts a tapped row's result at the cursor with no dialog.
        prefs().putString("history_click", "3").commit();
        MainActivity main = start();
        // With no rows, the menu item starts no activity and only shows a toast.
        assertTrue(shadowOf(main).clickMenuItem(1006));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
        evaluate(main, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        press(main, R.array.feat_clear, R.array.feat_2, R.array.feat_mul);
        HistoryActivity list = open(main);
        list.getListView().performItemClick(row(list, 0), 0, 0);
        assertTrue(list.isFinishing());
        backToMain(main); // a result goes in at the cursor
        assertEquals("2\u00d715", text(main, R.id.input));
    }

    /**
     * Keys are pressed, then equals, which evaluates and records a history row.
     */
    private void evaluate(MainActivity main, int... keys) {
        press(main, keys);
        press(main, R.array.feat_result);
    }

    /** Opens the history from the main screen's menu and starts its current tab. */
    private HistoryActivity open(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(1006));
        request = shadowOf(main).getNextStartedActivityForResult();
        // The main screen asks for the history with request code 0.
        assertEquals(0, request.requestCode);
        // The host is only created here. Its current tab is built before the host goes on through
        // start, postCreate, resume and visible.
        history = Robolectric.buildActivity(HistoryParentActivity.class, request.intent).create();
        parent = history.get();
        HistoryActivity list = tab();
        history.start().postCreate(null).resume().visible();
        idle();
        return list;
    }

    /**
     * Starts the current tab's activity from the intent the tab holds, as the platform's TabHost
     * does: Robolectric's TabHost shadow records the tabs but starts no activity for them.
     */
    private HistoryActivity tab() {
        // The current tab spec's content intent is the one the platform would start for that tab.
        Intent intent = shadowOf(shadowOf(parent.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /** A finishing tab finishes its host; the host's result goes back to the main screen. */
    private void backToMain(MainActivity main) {
        parent.finish();
        // The host's stored result code and intent are delivered to the main screen under the
        // original request's intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(parent).getResultCode(), shadowOf(parent).getResultIntent());
        idle();
    }

    private static View row(HistoryActivity list, int position) {
        // Running the looper lets the list lay out its rows first. position is a child index, so
        // it equals an adapter position only while the list is scrolled to the top.
        idle();
        return list.getListView().getChildAt(position);
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void contextMenu(HistoryActivity list, int position, String... items) {
        // A long click opens the context menu as a list dialog, and choose then picks through it
        // and any submenu.
        assertTrue(row(list, position).performLongClick());
        idle();
        choose(items);
    }

    /** Picks the named entries of the latest list dialog (context menu, submenu or choice) in turn. */
    private static void choose(String... items) {
        for (String item : items) {
            // Each step reads the newest dialog again, because picking an item can open a submenu
            // or a choice dialog.
            ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int i = 0;
            while (!item.equals(String.valueOf(options.getAdapter().getItem(i)))) i++;
            // The index of the matching item is passed as both its position and its id.
            options.performItemClick(options.getChildAt(i), i, i);
            idle();
        }
    }

    private void fling(float fromX, float toX) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down is sent at fromX, one move at the midpoint, and up at toX, all at y 300. Going
            // from 400 to 50 goes to the next tab, and from 50 to 400 to the previous one.
            float x = action == MotionEvent.ACTION_DOWN ? fromX : action == MotionEvent.ACTION_UP ? toX : (fromX + toX) / 2;
            MotionEvent event = MotionEvent.obtain(0, action * 20L, action, x, 300, 0);
            parent.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private static String clip() {
        // The clipboard is the one CalcContext returns from the main activity.
        return CalcContext.getClipboard().getText().toString();
    }

    private static String sent(Activity main) {
        // share wraps the send intent in a chooser, so the text is read from the inner intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static SharedPreferences.Editor prefs() {
        // These are the default preferences that CalcContext.init reads, so values committed
        // before start take effect at launch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static EditText commentField() {
        // The comment field is the first child of the dialog's custom view container.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** The history table as [expression|result|locked|comment, ...] in row order. */
    private static String rows() {
        StringBuilder out = new StringBuilder();
        // Rows are ordered by _id, which is insertion order. getString gives null for SQL NULL,
        // which is appended as "null", and the lock flag shows as stored, such as "true" or "0".
        try (Cursor c = CalcContext.getDatabase().rawQuery("SELECT expression, result, locked, comment FROM history ORDER BY _id", null)) {
            while (c.moveToNext())
                out.append(out.length() == 0 ? "" : ", ").append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|').append(c.getString(3));
        }
        return "[" + out + "]";
    }
}
