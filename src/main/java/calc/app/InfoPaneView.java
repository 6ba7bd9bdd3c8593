package calc.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import util.ExpressionHistory;

import my.android.calc.R;

/**
 * Status strip showing angle unit, memory marker, answer or precedence marker, and mode labels.
 */
public final class InfoPaneView {
    private final TextView unitView;
    private final View memView;
    private final TextView answerView;
    private final TextView resultView;
    private final TextView inputLabelView;

    public InfoPaneView(Activity activity) {
        this.unitView = (TextView) activity.findViewById(R.id.infopane_unit);
        this.memView = activity.findViewById(R.id.infopane_mem);
        this.answerView = (TextView) activity.findViewById(R.id.infopane_ans);
        this.resultView = (TextView) activity.findViewById(R.id.res_disp);
        this.inputLabelView = (TextView) activity.findViewById(R.id.input_label);
    }

    /**
     * Rebuilds the strip from global state. The markers use 4 (invisible) when an angle unit is
     * shown and 8 (gone) otherwise, so a visible unit keeps its place in the layout.
     */
    public final void update() {
        int i2;
        String unitText = CalcContext.currentMode().getAngleLabel();
        if (unitText == null) {
            unitView.setVisibility(8);
        } else {
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(unitText);
        }
        MemoryRegister reg = CalcContext.memoryRegister;
        View memview = memView;
        if (reg == null || reg.isEmpty()) {
            i2 = unitText != null ? 4 : 8;
            memview.setVisibility(i2);
        } else {
            memview.setVisibility(View.VISIBLE);
        }
        // The answer view may be absent from a layout.
        if (answerView != null) {
            ExpressionEditor ei = CalcContext.expressionEditor;
            if (ei == null) {
                // empty if block
            } else if (ei.pendingEvaluation && !ei.selectResult) {
                answerView.setText("ANS");
                answerView.setVisibility(View.VISIBLE);
            } else if (ExpressionHistory.useOperatorPrecedence) {
                i2 = unitText == null ? 8 : 4;
                answerView.setVisibility(i2);
            } else {
                answerView.setText("WOP");
                answerView.setVisibility(View.VISIBLE);
            }
        }
        String str = CalcContext.currentMode().getInputLabel();
        if (str == null) {
            inputLabelView.setVisibility(8);
        } else {
            inputLabelView.setVisibility(View.VISIBLE);
            // Puts spaces around every "I" in the label.
            inputLabelView.setText(str.replace("I", " I "));
        }
        String str2 = CalcContext.currentMode().getResultLabel();
        if (str2 == null) {
            resultView.setVisibility(8);
        } else {
            resultView.setVisibility(View.VISIBLE);
            resultView.setText(str2.replace("I", " I "));
        }
    }
}
