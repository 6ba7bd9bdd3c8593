/*
 * Dialog click handler that overwrites both the expression and the result of the history row given
 * by rowId, then shows a saved toast and clears the owner's input.
 */
package calc.app;

import android.content.DialogInterface;

import util.ExpressionHistory;

import my.android.calc.R;

final class SaveRowListener implements DialogInterface.OnClickListener {
    final ExpressionEditor owner;
    final int rowId;
    final String expressionText;
    final String resultText;

    SaveRowListener(ExpressionEditor owner, int rowId, String expressionText, String resultText) {
        this.owner = owner;
        this.rowId = rowId;
        this.expressionText = expressionText;
        this.resultText = resultText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CalcContext.history.getClass();
        // The two fields are written by separate calls, expression first and then result.
        ExpressionHistory.updateHistoryField(rowId, "expression", expressionText);
        CalcContext.history.getClass();
        ExpressionHistory.updateHistoryField(rowId, "result", resultText);
        CalcContext.showToast(R.string.saved);
        // The input is cleared only after both updates and the toast have run.
        owner.clearInput();
    }
}
