package my.android.calc;

import android.content.DialogInterface;

// forwards the chosen item's command to the activity
final class ItemChoiceListener implements DialogInterface.OnClickListener{

	/**
	 * selectMenuItems maps each dialog item index to the menu command sent to the activity.
	 */
	ItemChoiceListener(MainActivity activity, int[] selectMenuItems) {
		this.activity = activity;
		this.values = selectMenuItems;
	}

	final MainActivity activity;
	final int[]	values;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// send menu command to activity
		int command = this.values[which];
		this.activity.handleMenuItem(command);
		dialog.dismiss();
	}

}
