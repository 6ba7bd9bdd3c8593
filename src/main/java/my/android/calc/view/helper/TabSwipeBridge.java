/*
 * Gives the swipe listener the activity whose switchTab a fling calls.
 */
package my.android.calc.view.helper;

import app.gesture.SwipeListener;

final class TabSwipeBridge implements SwipeListener
{
	final TabWithSwipeActivity activity;
	
	TabSwipeBridge(final TabWithSwipeActivity activity)
	{
		this.activity = activity;
	}
}
