/*
 * Handles the confirm button of a comment dialog. It stores the typed comment on one history
 * record and can also mark that record locked. It then shows a saved toast and refreshes the
 * history list.
 */
package my.android.calc;

import android.content.DialogInterface;
import android.widget.EditText;

import calc.app.CalcContext;
import util.ExpressionHistory;

// save comment listener
final class CommentSaveListener implements DialogInterface.OnClickListener{

	CommentSaveListener(HistoryActivity history, EditText comment, boolean locked, int recordId) {
		this.history = history;
		this.commentField = comment;
		this.locked = locked;
		this.recordId = recordId;
	}

	final EditText commentField;
	final HistoryActivity history;
	
	final int recordId;
	final boolean locked;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String comment = this.commentField.getText().toString();
		
		// make record locked (contains comment)
		if(this.locked){
			// Locking is written before the comment, as the literal string "true" bound to the
			// record id. The comment text itself never decides locking.
			CalcContext.getDatabase().execSQL("UPDATE history SET locked=? WHERE _id=?", new String[]{"true", String.valueOf(this.recordId)});
		}
		// save comment
		if(comment.trim().length()==0)
			comment=null;
		// Whitespace-only input was turned into null above, so clearing the field removes the
		// comment instead of storing blanks.
		ExpressionHistory.updateHistoryField(this.recordId, "comment", comment);
		// saved message
		CalcContext.showToast(R.string.saved);
		this.history.refresh();
	}
}
