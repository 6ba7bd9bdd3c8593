/*
 * Robolectric tests drive the main calculator screen through its on-screen keys and through
 * hardware key events. They then check the input text, the result text, the cursor position,
 * toasts and the history table. Each test begins with CalcTestSupport.start, which accepts the
 * licence dialog first, so every test starts on the main screen. Taps, holds and timed touches
 * come from CalcTestSupport, and type sends hardware key strokes. Several tests accept the dialog
 * that the first cursor key press opens before going on.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    /** A hardware key stroke delivered to the window; returns whether the down event was consumed. */
    private static boolean type(MainActivity a, int keyCode, int repeat) {
        a.findViewById(R.id.input).requestFocus(); // as the window does when a hardware key leaves touch mode
        // Only the consumption of the down event is returned. The up event is still sent so that
        // each stroke is complete before the looper runs.
        boolean consumed = a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
        return consumed;
    }

    /**
     * With no selection, the selection start is the insertion point.
     */
    private static int cursor(MainActivity a) {
        return ((EditText) a.findViewById(R.id.input)).getSelectionStart();
    }

    /**
     * Trace: after "1+2" the cursor is at 3. Two left presses move it to 1, and 3 goes in there,
     * giving "13+2". One right press moves it to 2, so 4 lands before the 2.
     */
    @Test
    public void cursorKeysMoveTheInsertionPoint() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_to_left);
        assertEquals(3, cursor(a)); // the first cursor press asks about the volume keys instead
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(a, R.array.feat_to_left, R.array.feat_to_left, R.array.feat_3);
        assertEquals("13+2", text(a, R.id.input));
        press(a, R.array.feat_to_right, R.array.feat_4);
        assertEquals("13+42", text(a, R.id.input));
    }

    /**
     * The first cursor press only opens the dialog, so once it is accepted the cursor is still at
     * the end, index 3.
     */
    @Test
    public void holdingACursorKeyRunsToTheEnd() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2, R.array.feat_to_left);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(a, R.array.feat_to_right);
        assertEquals(0, cursor(a)); // a tap at the end wraps round
        hold(a, R.array.feat_to_right, 300);
        assertEquals(3, cursor(a)); // held, it stops at the end
    }

    /**
     * The keys give "12+345". A short touch removes one character, leaving "12+34". The hold then
     * takes the number 34, then 3 more characters, leaving "1".
     */
    @Test
    public void deleteKeyDeletesAndRepeatsWhileHeld() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_4, R.array.feat_5);
        touchFor(a, R.array.feat_del, 0);
        assertEquals("12+34", text(a, R.id.input));
        hold(a, R.array.feat_del, 1200); // the number at once, then a character after 600 ms and every 500 ms
        assertEquals("1", text(a, R.id.input));
        // Two seconds spans several 500 ms repeat intervals, so a repeat still scheduled would
        // change the text.
        idleFor(2000);
        assertEquals("1", text(a, R.id.input)); // released: the repeat stops
    }

    /**
     * A count of one row shows that the cleared, unevaluated 12+3 was stored before the input was
     * emptied.
     */
    @Test
    public void clearKeyEmptiesTheInputAndKeepsTheExpressionInHistory() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_clear);
        assertEquals("", text(a, R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
    }

    /**
     * "20" appears in the result view while typing, with no equals press: (2+3)×4.
     */
    @Test
    public void bracketKeys() {
        MainActivity a = start();
        press(a, R.array.feat_left_br, R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_right_br, R.array.feat_mul, R.array.feat_4);
        assertEquals("20", text(a, R.id.result));
        // After clear, the input is "2×3" with the cursor after the 3.
        press(a, R.array.feat_clear, R.array.feat_2, R.array.feat_mul, R.array.feat_3);
        hold(a, R.array.feat_left_br, 0); // (… opens before the number at the cursor
        press(a, R.array.feat_plus, R.array.feat_1);
        hold(a, R.array.feat_right_br, 0); // …) closes every open bracket
        assertEquals("2\u00d7(3+1)", text(a, R.id.input));
        assertEquals("8", text(a, R.id.result));
    }

    /**
     * A long press on minus toggles the sign of the last number in place: 2×3 becomes 2×-3 with
     * result -6, and a second hold restores 2×3.
     */
    @Test
    public void signKeyTogglesTheSignOfTheLastNumber() {
        MainActivity a = start();
        press(a, R.array.feat_2, R.array.feat_mul, R.array.feat_3);
        hold(a, R.array.feat_minus, 0); // ±
        assertEquals("2\u00d7-3", text(a, R.id.input));
        assertEquals("-6", text(a, R.id.result));
        hold(a, R.array.feat_minus, 0);
        assertEquals("2\u00d73", text(a, R.id.input));
    }

    /**
     * Every typed stroke here must be consumed. DEL removes the 2, so 1+2 turns into 1+3. Enter
     * replaces the input with the result 4 and stores one history row.
     */
    @Test
    public void hardwareKeyboardTypesDeletesAndEvaluates() {
        MainActivity a = start();
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_3})
            assertTrue(type(a, k, 0));
        assertEquals("1+3", text(a, R.id.input));
        type(a, KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("4", text(a, R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
    }

    @Test
    public void pastedExpressionHasEachNumberGrouped() {
        MainActivity a = start();
        ((EditText) a.findViewById(R.id.input)).setText("1234567+1234567+1234567");
        idle();
        assertEquals("1,234,567+1,234,567+1,234,567", text(a, R.id.input));
    }

    /**
     * The hardware comma inserts the decimal point. Space asks for the history, which is still
     * empty, so only the toast appears.
     */
    @Test
    public void hardwareCommaIsTheDotAndSpaceOpensHistory() {
        MainActivity a = start();
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_SPACE}) type(a, k, 0);
        assertEquals("1.5", text(a, R.id.input));
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast());
    }

    /**
     * From "1+2" with the cursor at 3, up twice moves to 1 and down moves to 2, so the 4 lands
     * between + and 2.
     */
    @Test
    public void volumeKeysMoveTheCursor() {
        MainActivity a = start();
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_2);
        assertTrue(type(a, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertTrue(type(a, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertTrue(type(a, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        press(a, R.array.feat_4);
        assertEquals("1+42", text(a, R.id.input));
    }

    @Test
    public void volumeKeysChangeTheVolumeOnEmptyInputOrWhenTurnedOff() {
        MainActivity a = start();
        // On empty input the volume key is not consumed and goes to the system.
        assertFalse(type(a, KeyEvent.KEYCODE_VOLUME_UP, 0));
        // The first cursor press opens the dialog that asks what the volume keys should do.
        press(a, R.array.feat_1, R.array.feat_2, R.array.feat_to_left);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(ask).clickOnItem(1); // Change the volume
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertFalse(type(a, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertFalse(type(launch().get(), KeyEvent.KEYCODE_VOLUME_UP, 0)); // use_volume_buttons read on the next start
    }
}
