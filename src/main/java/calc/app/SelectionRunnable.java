/*
 * Runnable that applies a stored selection range to the owner's input field when run; any
 * exception from setSelection, such as one for an out-of-range index, is swallowed.
 */
package calc.app;

final class SelectionRunnable implements Runnable {
    final ExpressionEditor owner;
    final int start;
    final int end;

    SelectionRunnable(ExpressionEditor owner, int selectionStart, int selectionEnd) {
        this.owner = owner;
        this.start = selectionStart;
        this.end = selectionEnd;
    }

    @Override
    public final void run() {
        try {
            this.owner.inputField.setSelection(this.start, this.end);
        } catch (Exception exception) {
            // empty catch block
        }
    }
}
