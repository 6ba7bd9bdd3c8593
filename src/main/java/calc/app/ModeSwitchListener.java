package calc.app;

import android.content.DialogInterface;

import my.android.calc.R;

/**
 * Dialog button that loads a history value into the editor, by inserting it or by replacing the
 * input, depending on mode.
 */
final class ModeSwitchListener implements DialogInterface.OnClickListener {
    public final int mode;
    final ExpressionEditor calcActivity;
    final String value;
    final int historyId;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i2 = this.mode;
        int i3 = this.historyId;
        String str = this.value;
        ExpressionEditor ei2 = this.calcActivity;
        switch (i2) {
            // Mode 0 inserts a probe "00"; if that is the whole input, the editor was empty and
            // the value goes in bare, otherwise it is wrapped in parentheses so it keeps its
            // meaning inside the existing expression.
            case 0: {
                ei2.insertAtCursor("00");
                boolean bool = ei2.getInputText().toString().equals("00");
                if (!bool) {
                    ei2.insertAtCursor("(" + str + ")");
                } else {
                    ei2.insertAtCursor(str);
                }
                // Remembers the history row being edited; only a positive id counts as an edit and
                // shows the hint.
                ExpressionEditor.pendingHistoryId = i3;
                if (ExpressionEditor.pendingHistoryId > 0) {
                    CalcContext.showToast(R.string.history_msg_edit_expression);
                }
                return;
            }
            // Any other mode replaces the whole input with the value.
            default: {
                ei2.clearInput();
                ei2.insertAtCursor(str);
                ExpressionEditor.pendingHistoryId = i3;
                if (ExpressionEditor.pendingHistoryId > 0) {
                    CalcContext.showToast(R.string.history_msg_edit_expression);
                }
                return;
            }
        }
    }

    public ModeSwitchListener(ExpressionEditor ei2, String string, int n2, int n3) {
        this.mode = n3;
        this.calcActivity = ei2;
        this.value = string;
        this.historyId = n2;
    }
}
