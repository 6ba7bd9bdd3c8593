/*
 * Holds the calculator's memory value, where null means empty, and mirrors it into the on-screen
 * mem field and the info pane. add, negate, clear and setValue each change the value and then call
 * refresh, which shows the formatted value only when a value exists and showing is allowed. saveTo
 * and restoreFrom persist the value as its BigDecimal string under current_memory. The constructor
 * reads CalcContext.activity, and every refresh calls CalcContext.infoPane.
 */
package calc.app;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.Hashtable;

import my.android.calc.R;

public final class MemoryRegister {
    private BigDecimal value;
    private final EditText memView;
    /**
     * Starts false, so the field stays hidden until onPreferencesChanged has read the preference.
     */
    private boolean allowShow;

    public MemoryRegister() {
        this.memView = (EditText) CalcContext.activity.findViewById(R.id.mem);
        refresh();
    }

    public final void onPreferencesChanged(Hashtable changed) {
        // A null map forces a reload; a map without the allow_mem_show key leaves the setting as
        // it is.
        if (changed != null && !changed.containsKey("allow_mem_show")) {
            return;
        }
        allowShow = CalcContext.preferences.getBoolean("allow_mem_show", true);
        refresh();
    }

    public final void add(BigDecimal delta) {
        if (delta == null) {
            return;
        }
        // Empty memory starts from zero, so adding 5 to empty memory gives 5; a null delta changes
        // nothing.
        if (value == null) {
            setValue(BigDecimal.ZERO);
        }
        value = value.add(delta);
        refresh();
    }

    public final void negate() {
        // Negating empty memory does nothing and leaves it empty.
        if (value != null) {
            value = value.negate();
            refresh();
        }
    }

    public final void clear() {
        value = null;
        refresh();
    }

    public final boolean isEmpty() {
        return value == null;
    }

    public final BigDecimal getValue() {
        return value;
    }

    public final String formatValue(boolean grouped) {
        try {
            // Formatted with the current mode as neither a result nor sexagesimal; a CalcException
            // gives an empty string, and grouped passes the text through
            // ExpressionEditor.formatResult.
            String formattedResult =
                    CalcContext.currentMode().format(value, /*forResult=*/false, /*sexagesimal=*/false);
            return grouped ? ExpressionEditor.formatResult(formattedResult) : formattedResult;
        } catch (CalcException calcException) {
            return "";
        }
    }

    public final void setValue(BigDecimal value) {
        this.value = value;
        refresh();
    }

    public final void saveTo(Object target) {
        if (target instanceof SharedPreferences.Editor) {
            SharedPreferences.Editor editor = (SharedPreferences.Editor) target;
            if (value != null) {
                // toString may use exponent form such as 1E+3, which the BigDecimal constructor in
                // restoreFrom parses back to the same value.
                editor.putString("current_memory", value.toString());
                return;
            }
            editor.remove("current_memory");
        }
    }

    /**
     * The mirror of saveTo: only saved preferences are read, and a missing key means empty.
     */
    public final void restoreFrom(Object source) {
        if (source instanceof SharedPreferences) {
            String saved = ((SharedPreferences) source).getString("current_memory", null);
            // A saved string that is not a valid number makes the BigDecimal constructor throw
            // NumberFormatException.
            setValue(saved != null ? new BigDecimal(saved) : null);
        }
    }

    public final void refresh() {
        boolean visible = false;
        if (value != null && allowShow) {
            visible = true;
        }
        if (visible) {
            // Text is set only when the field is visible, so a hidden field keeps its last text.
            memView.setText(formatValue(true));
        }
        memView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The info pane is refreshed so that its memory marker matches the new value.
        CalcContext.infoPane.update();
    }
}
