/*
 * Dialog click handler that stores the expression and result it was built with as a new history
 * row, whichever button was pressed.
 */
package calc.app;

import android.content.DialogInterface;

import util.ExpressionHistory;

final class ExpressionClickListener implements DialogInterface.OnClickListener {
    final String expressionText;
    final String resultText;

    ExpressionClickListener(String expressionText, String resultText) {
        this.expressionText = expressionText;
        this.resultText = resultText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // getClass dereferences CalcContext.history, so a null history throws a
        // NullPointerException before addHistory runs.
        CalcContext.history.getClass();
        ExpressionHistory.addHistory(this.expressionText, this.resultText);
    }
}
