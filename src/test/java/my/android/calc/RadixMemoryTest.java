/*
 * Robolectric tests that drive MainActivity through its keys and dialogs to check radix mode
 * (input and result bases, swapping, bitwise keys, bit width) and the memory register (store, add,
 * subtract, recall, the memory menu, keeping its value across restarts). Each test starts from
 * begin(), which launches the screen and accepts its first dialog. The tests press keys and read
 * views only through the CalcTestSupport helpers. Switching mode through the menu finishes the
 * current activity and starts a new one, so toggleMode and enterRadix return a new controller that
 * callers must use from then on. idle() runs after each dialog click so queued work has finished
 * before anything is asserted.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadixMemoryTest {
    /**
     * Launches MainActivity and accepts the dialog shown at first start, leaving the calculator
     * ready for key presses.
     */
    private static ActivityController<MainActivity> begin() {
        ActivityController<MainActivity> c = launch();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // licence
        return c;
    }

    /** Main menu item 1001, then the restart as Android runs it: the old screen pauses, the intent opens a new one. */
    private static ActivityController<MainActivity> toggleMode(ActivityController<MainActivity> old, String label) {
        old.get().findViewById(R.id.infopane_menu).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 of the menu is the mode toggle, and its label shows the mode it switches to, so
        // this confirms the screen is in the expected mode before clicking.
        assertEquals(label, shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(1);
        idle();
        // Changing mode finishes the old screen and starts a new one with an intent, which is read
        // back here before the old screen is paused.
        assertTrue(old.get().isFinishing());
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        // Follows Android's order: pause the old screen, create and resume the new one with the
        // captured intent, then stop and destroy the old one. Anything the old screen saves on
        // pause is therefore in place before the new one is created.
        old.pause();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        old.stop().destroy();
        return c;
    }

    /**
     * Radix mode opens an info dialog on entry that must be dismissed before keys can be pressed.
     * The returned controller replaces the one passed in, which is destroyed.
     */
    private static ActivityController<MainActivity> enterRadix(ActivityController<MainActivity> c) {
        c = toggleMode(c, "Radix mode");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // radix info: I know
        return c;
    }

    /** Taps the key that opens a radix list (dialog 3 or 4) and picks an entry. */
    private static void choose(MainActivity a, int dialogKey, int item) {
        press(a, dialogKey);
        // Items count from the top of the list shown, so the same index selects a different radix
        // in the input list and in the result list, which has AUTO first.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    /** Long-presses the memory field and picks an item of the memory menu by its title. */
    private static void memoryMenu(MainActivity a, String item) {
        a.findViewById(R.id.mem).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is looked up by its title rather than its position, so the test does not depend
        // on the order of the menu.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        // Reached only when no title matches, since a match clicks the item and returns.
        fail("no menu item " + item);
    }

    /**
     * Clears before each key sequence so expressions do not chain, then compares the result with
     * the expected text at the same index. The input text is the assertion message, so a failure
     * names the expression. expected needs at least keys.length entries.
     */
    private static void results(MainActivity a, int[][] keys, String... expected) {
        for (int i = 0; i < keys.length; i++) {
            press(a, R.array.feat_clear);
            press(a, keys[i]);
            assertEquals(text(a, R.id.input), expected[i], text(a, R.id.result));
        }
    }

    @Test
    public void radixModeReadsInputRadixAndShowsResultRadix() {
        MainActivity a = enterRadix(begin()).get();
        // HEX is the starting input radix and BIN the starting result radix.
        assertEquals("HEX", text(a, R.id.input_label));
        assertEquals("B I N", text(a, R.id.res_disp)); // the pane spaces out every I
        // A+5 in hexadecimal is 10+5 = 15, which is 1111 in binary.
        press(a, R.array.feat_a, R.array.feat_plus, R.array.feat_5);
        assertEquals("1111", text(a, R.id.result));
        // Index 2 selects HEX, so 15 shows as F.
        choose(a, R.array.feat_res, 2); // AUTO DEC HEX BIN OCT
        assertEquals("F", text(a, R.id.result));
        // Index 2 of the input list is BIN, and the main label then reads input radix, arrow,
        // result radix.
        choose(a, R.array.feat_base, 2); // DEC HEX BIN OCT
        assertEquals("B I N", text(a, R.id.input_label));
        assertEquals("BIN \u2192 HEX", text(a, R.id.main_label));
    }

    @Test
    public void swapExchangesRadicesAndConvertsTheInput() {
        MainActivity a = enterRadix(begin()).get();
        press(a, R.array.feat_f, R.array.feat_f);
        // Index 1 is DEC, so FF shows as 255.
        choose(a, R.array.feat_res, 1);
        assertEquals("255", text(a, R.id.result));
        // Long-pressing the input radix key swaps the two radices. The confirmed conversion
        // rewrites 255 as decimal input and shows FF as the hexadecimal result.
        hold(a, R.array.feat_base); // ⇄
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // convert: yes
        assertEquals("255", text(a, R.id.input));
        assertEquals("FF", text(a, R.id.result));
        assertEquals("DEC \u2192 HEX", text(a, R.id.main_label));
    }

    @Test
    public void bitKeysAndOrXorNot() {
        MainActivity a = enterRadix(begin()).get();
        hold(a, R.array.feat_res); // AUTO: results in the input radix
        // C&A = 1100&1010 = 1000 = 8; C|3 = 1111 = F; C^A = 0110 = 6; NOT C gives 32 bits,
        // FFFFFFF3, shown as two groups of four digits.
        results(a, new int[][]{{R.array.feat_c, R.array.feat_and, R.array.feat_a}, {R.array.feat_c, R.array.feat_or, R.array.feat_3},
                {R.array.feat_c, R.array.feat_xor, R.array.feat_a}, {R.array.feat_not, R.array.feat_c}}, "8", "F", "6", "FFFF,FFF3");
        // a negative operand takes its two's complement bits
        results(a, new int[][]{{R.array.feat_minus, R.array.feat_6, R.array.feat_and, R.array.feat_7},
                {R.array.feat_not, R.array.feat_minus, R.array.feat_1}}, "2", "0");
        choose(a, R.array.feat_res, 3); // BIN: padded to the widest operand
        // F&1 = 1, shown as 0001 because F is 1111, four bits wide.
        results(a, new int[][]{{R.array.feat_f, R.array.feat_and, R.array.feat_1}}, "0001");
    }

    @Test
    public void normalModeMenuItemLeavesRadixModeWithTheInputInDecimal() {
        ActivityController<MainActivity> c = enterRadix(begin());
        // FF is typed in hexadecimal and comes back as 255 once the screen is in normal mode.
        press(c.get(), R.array.feat_f, R.array.feat_f);
        MainActivity a = toggleMode(c, "Normal mode").get();
        assertEquals("255", text(a, R.id.input));
        // Normal mode hides the input radix label, and the decimal point then works on the
        // converted value.
        assertEquals(View.GONE, a.findViewById(R.id.input_label).getVisibility());
        press(a, R.array.feat_dot, R.array.feat_5);
        assertEquals("255.5", text(a, R.id.result));
    }

    @Test
    public void bitWidthPreferenceWrapsResults() {
        // The width is stored before launch so the new screen reads it, and the info pane shows
        // 8b.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("radix_num_size", "8").commit();
        MainActivity a = enterRadix(begin()).get();
        assertEquals("8b", text(a, R.id.infopane_unit));
        hold(a, R.array.feat_res);
        // With 8 bits, FF+1 = 256 wraps to 0, 1-2 = -1 wraps to FF, and NOT 0 sets all eight bits,
        // giving FF.
        results(a, new int[][]{{R.array.feat_f, R.array.feat_f, R.array.feat_plus, R.array.feat_1},
                {R.array.feat_1, R.array.feat_minus, R.array.feat_2}, {R.array.feat_not, R.array.feat_0}}, "0", "FF", "FF");
    }

    @Test
    public void remainderTypedInNormalModeIsComputedInRadixMode() {
        ActivityController<MainActivity> c = begin();
        press(c.get(), R.array.feat_1, R.array.feat_7);
        hold(c.get(), R.array.feat_abs); // mod
        press(c.get(), R.array.feat_5);
        // In the Java literal, 17 and 5 are separated by two backslash characters, which is how
        // the mod key writes to the input.
        assertEquals("17\\\\5", text(c.get(), R.id.input));
        // Entering radix mode keeps the typed expression and reads its digits in the input radix.
        MainActivity a = enterRadix(c).get();
        hold(a, R.array.feat_res);
        assertEquals("3", text(a, R.id.result)); // 0x17 = 23, 23 mod 5
    }

    @Test
    public void memoryIsShownInTheInputRadix() {
        MainActivity a = enterRadix(begin()).get();
        press(a, R.array.feat_f, R.array.feat_f);
        hold(a, R.array.feat_mr); // MS
        assertEquals("FF", text(a, R.id.mem));
        choose(a, R.array.feat_base, 0);
        assertEquals("255", text(a, R.id.mem));
    }

    @Test
    public void memoryKeysStoreAddSubtractRecallAndClear() {
        MainActivity a = begin().get();
        press(a, R.array.feat_5, R.array.feat_mp); // M+ on empty memory starts from zero
        assertEquals("M+ (5)", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(a, R.id.mem));
        press(a, R.array.feat_2);
        hold(a, R.array.feat_mr); // MS
        assertEquals("2", text(a, R.id.mem));
        press(a, R.array.feat_9);
        hold(a, R.array.feat_mp); // M-
        assertEquals("-7", text(a, R.id.mem));
        press(a, R.array.feat_1, R.array.feat_plus, R.array.feat_mr);
        assertEquals("1+-7", text(a, R.id.input));
        hold(a, R.array.feat_clear); // MC
        assertEquals(View.GONE, a.findViewById(R.id.mem).getVisibility());
        press(a, R.array.feat_mr);
        assertEquals("Memory is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memoryMenuItems() {
        MainActivity a = begin().get();
        press(a, R.array.feat_8);
        hold(a, R.array.feat_mr);
        memoryMenu(a, "1/M");
        assertEquals("0.125", text(a, R.id.mem));
        memoryMenu(a, "Drop fraction");
        assertEquals("0", text(a, R.id.mem));
        memoryMenu(a, "1/M"); // division by zero leaves the memory as it was
        assertEquals("0", text(a, R.id.mem));
        press(a, R.array.feat_2, R.array.feat_dot, R.array.feat_5);
        hold(a, R.array.feat_mr);
        memoryMenu(a, "Round");
        assertEquals("3", text(a, R.id.mem));
        memoryMenu(a, "Change sign");
        assertEquals("-3", text(a, R.id.mem));
        memoryMenu(a, "Save to history");
        // Counts rows of the history table in the app database, so it expects history to be empty
        // when the test starts.
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
    }

    @Test
    public void memoryIsKeptAcrossARestart() {
        ActivityController<MainActivity> c = begin();
        press(c.get(), R.array.feat_8);
        hold(c.get(), R.array.feat_mr);
        // A full teardown and a fresh launch must show the stored 8 again.
        c.pause().stop().destroy();
        assertEquals("8", text(launch().get(), R.id.mem));
    }

    @Test
    public void clearedMemoryStaysEmptyAfterARestart() {
        ActivityController<MainActivity> c = begin();
        press(c.get(), R.array.feat_8);
        hold(c.get(), R.array.feat_mr);
        c.pause().resume(); // 8 saved
        // MC after the value was saved on pause; the relaunch below must not bring the saved 8
        // back.
        hold(c.get(), R.array.feat_clear); // MC
        c.pause().stop().destroy();
        assertEquals(View.GONE, launch().get().findViewById(R.id.mem).getVisibility());
    }
}
