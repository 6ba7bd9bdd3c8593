package my.android.calc;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calc.app.CalcContext;

import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    @Test
    public void typedExpressionIsPreviewedEvaluatedAndStoredInHistory() {
        MainActivity activity = start();
        press(activity, R.array.feat_1, R.array.feat_2, R.array.feat_plus, R.array.feat_3);
        assertEquals("12+3", text(activity, R.id.input));
        assertEquals("15", text(activity, R.id.result));
        press(activity, R.array.feat_result);
        assertEquals("15", text(activity, R.id.input));
        assertEquals(1, DatabaseUtils.queryNumEntries(CalcContext.getDatabase(), "history"));
    }
}
