package calc.app;

import java.math.BigDecimal;

import app.keypad.ButtonSet;
import app.parse.Evaluator;

/**
 * A calculator mode: its keypad, its evaluator and how its values and labels are shown.
 */
public abstract class CalcMode {

    public abstract ButtonSet getButtonSet();

    public abstract Evaluator getEvaluator();

    /**
     * Both evaluator hooks do nothing by default, for a mode whose evaluator never changes.
     */
    public void resetEvaluator() {
    }

    public void setEvaluator(Evaluator evaluator) {
    }

    public abstract String getAngleLabel();

    public abstract String getResultLabel();

    public abstract String format(BigDecimal value, boolean forResult, boolean sexagesimal) throws CalcException;

    /**
     * Null means the mode shows no input label.
     */
    public String getInputLabel() {
        return null;
    }

    public String getPrefix(boolean forResult) {
        return "";
    }

    public String getGroupingMethod() {
        // Reads the evaluator on every call, so grouping follows any evaluator set later.
        return getEvaluator().digitGrouping;
    }

    /** Called when the app starts afresh. */
    public void show() {
    }

    /** Called on every start. */
    public void start() {
    }

    /** Called when the mode is left. */
    public void leave() {
    }
}
