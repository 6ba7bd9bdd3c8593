/*
 * Dispatches history-screen dialog presses by a fixed action code. The codes record a picked click
 * behavior, confirm and persist that behavior, bulk-delete records, or replace the calculator
 * input with a stored expression.
 */
package my.android.calc;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import calc.app.CalcContext;
import util.ExpressionHistory;

final class HistoryDialogListener implements DialogInterface.OnClickListener{

	public final int action;
	final Object target;

	public HistoryDialogListener(int action, Object target){
		this.action = action;
		this.target = target;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The target's type depends on the action: codes 0 to 2 cast it to HistoryActivity, and
		// any other code casts it to a String token.
		switch(this.action){
			// for choice dialogs
			case 0:
				((HistoryActivity)this.target).clickActionChoice = which+1;
				break;
			
			// confirmation of click action changing
			case 1:
				HistoryActivity activity = (HistoryActivity)this.target;
				// Zero means nothing was picked. Action 0 stores which+1, so the first list item
				// becomes 1 and is never confused with no choice.
				if(activity.clickActionChoice!=0){
					ExpressionHistory.historyClick = activity.clickActionChoice;
					SharedPreferences.Editor ed = CalcContext.preferences.edit();
					ed.putString("history_click", String.valueOf(ExpressionHistory.historyClick));
					ed.commit();
					activity.performClickAction();
				}
				return;
			
			// deletion of records confirmation
			case 2:
				activity = (HistoryActivity)this.target;
				// The activity's locked flag decides which half of the history is deleted: only
				// locked records, or only the unlocked ones.
				if(activity.locked){
					CalcContext.getDatabase().delete("history", "locked='true'", null);
				}
				else{
					CalcContext.getDatabase().delete("history", "locked<>'true'", null);
				}
				// The toast and refresh happen only when finishIfEmpty returns false.
				if(!HistoryActivity.finishIfEmpty(activity)){
					CalcContext.showToast(R.string.record_deleted);
					activity.refresh();
				}
				return;
			default:
				CalcContext.expressionEditor.clearInput();
				CalcContext.expressionEditor.insertToken((String)this.target);
				break;
		}
	}
}
