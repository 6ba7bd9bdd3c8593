/*
 * Dialog click handler that puts a stored value into the expression editor and records which
 * history row it came from. Mode 0 inserts the value at the cursor, and any other mode replaces
 * the whole input.
 */
package calc.app;

import android.content.DialogInterface;

import my.android.calc.R;

final class ModeSwitchListener implements DialogInterface.OnClickListener {
    public final int mode;
    final ExpressionEditor editor;
    final String value;
    final int historyId;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                editor.insertAtCursor("00");
                // wasEmpty is true when the whole input reads 00 after the probe; the value then
                // goes in bare, and otherwise it goes in wrapped in parentheses.
                boolean wasEmpty = editor.getInputText().toString().equals("00");
                if (!wasEmpty) {
                    editor.insertAtCursor("(" + value + ")");
                } else {
                    editor.insertAtCursor(value);
                }
                // The id goes into a shared static field, and only a positive id shows the
                // edit-expression toast.
                ExpressionEditor.pendingHistoryId = historyId;
                if (ExpressionEditor.pendingHistoryId > 0) {
                    CalcContext.showToast(R.string.history_msg_edit_expression);
                }
                return;
            }
            default: {
                // For any mode other than 0 the input is cleared first, so the value replaces it.
                editor.clearInput();
                editor.insertAtCursor(value);
                ExpressionEditor.pendingHistoryId = historyId;
                if (ExpressionEditor.pendingHistoryId > 0) {
                    CalcContext.showToast(R.string.history_msg_edit_expression);
                }
                return;
            }
        }
    }

    public ModeSwitchListener(ExpressionEditor editor, String value, int historyId, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.value = value;
        this.historyId = historyId;
    }
}
