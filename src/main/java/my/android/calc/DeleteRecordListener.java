/*
 * On confirmation, deletes the history record at a stored list position, taking the cursor's first
 * column as the record id. It then refreshes the list, shows a toast and hands the activity to
 * finishIfEmpty.
 */
package my.android.calc;

import android.content.DialogInterface;
import android.database.Cursor;

import calc.app.CalcContext;
import util.ExpressionHistory;

final class DeleteRecordListener implements DialogInterface.OnClickListener{

	DeleteRecordListener(HistoryActivity history, int position) {
		this.history = history;
		this.position = position;
	}

	final HistoryActivity history;
	final int position;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
			// delete selected record
			ExpressionHistory.deleteHistory(
				((Cursor)this.history.listView.getItemAtPosition(this.position)).getInt(0)
			);
			
			this.history.refresh();
			CalcContext.showToast(R.string.record_deleted);
			HistoryActivity.finishIfEmpty(this.history);
	}
}
