/*
 * Keeps the status strip in step with global calculator state. The constructor looks up its views
 * from the activity once. Each call to update then rereads the current mode's angle, input and
 * result labels, the memory register and the expression editor, and shows, hides or relabels each
 * view to match.
 */
package calc.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import util.ExpressionHistory;

import my.android.calc.R;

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
     * Rebuilds the strip from global state. The markers use INVISIBLE when an angle unit is
     * shown and GONE otherwise, so a visible unit keeps its place in the layout.
     */
    public final void update() {
        String unitText = CalcContext.currentMode().getAngleLabel();
        if (unitText == null) {
            unitView.setVisibility(View.GONE);
        } else {
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(unitText);
        }
        MemoryRegister reg = CalcContext.memoryRegister;
        // The memory marker shows only when a register exists and holds a value; a register that
        // has not been created yet counts as empty.
        if (reg == null || reg.isEmpty()) {
            memView.setVisibility(unitText != null ? View.INVISIBLE : View.GONE);
        } else {
            memView.setVisibility(View.VISIBLE);
        }
        // answerView is the only view checked for null, so the pane still works with a layout that
        // lacks infopane_ans.
        if (answerView != null) {
            ExpressionEditor editor = CalcContext.expressionEditor;
            // With no editor yet, the answer marker keeps whatever text and visibility it already
            // had.
            if (editor == null) {
                // empty if block
            } else if (editor.pendingEvaluation && !editor.selectResult) {
                answerView.setText("ANS");
                answerView.setVisibility(View.VISIBLE);
            } else if (ExpressionHistory.useOperatorPrecedence) {
                answerView.setVisibility(unitText == null ? View.GONE : View.INVISIBLE);
            } else {
                answerView.setText("WOP");
                answerView.setVisibility(View.VISIBLE);
            }
        }
        String inputLabel = CalcContext.currentMode().getInputLabel();
        if (inputLabel == null) {
            inputLabelView.setVisibility(View.GONE);
        } else {
            inputLabelView.setVisibility(View.VISIBLE);
            inputLabelView.setText(inputLabel.replace("I", " I "));
        }
        String resultLabel = CalcContext.currentMode().getResultLabel();
        if (resultLabel == null) {
            resultView.setVisibility(View.GONE);
        } else {
            resultView.setVisibility(View.VISIBLE);
            resultView.setText(resultLabel.replace("I", " I "));
        }
    }
}
