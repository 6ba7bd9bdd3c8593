/*
 * Steps through a list of items to the previous or next entry, wrapping at both ends, stores it as
 * the selected theme and restarts the activity to apply it.
 */
package my.android.calc;

import android.content.Intent;
import android.view.View;

import java.util.List;

final class HistoryStepListener implements View.OnClickListener
{
	final MainActivity activity;
	final int index;
	final List items;
	public final int direction;
	
	public HistoryStepListener(final MainActivity activity, final int index,
			               final List items, final int direction)
	{
		this.direction = direction;
		this.activity = activity;
		this.index = index;
		this.items = items;
	}
	
	@Override
	public final void onClick(final View v)
	{
		int num = index;
		
		switch (direction)
		{
			// Direction 0 steps back and any other value steps forward; e.g. with 3 items, index 0
			// and direction 0 gives 2.
			case 0: if (--num < 0) num = items.size() - 1;
			        break;
			default: 
				num++;
				if (num >= items.size()) num = 0;
		}
		
		MainActivity.selectedTheme = items.get(num).toString();
		
		// Restart the activity to apply the selection
		final Intent me = activity.getIntent();
		// The activity is restarted with its own intent so the new theme is read when it is
		// created again.
		activity.finish();
		activity.startActivity(me);
	}
}
