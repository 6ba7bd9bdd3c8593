/*
 * Runs a delayed UI step: mode 0 retries sizing the input text every 50 ms until it succeeds, and
 * any other mode scrolls the keyboard by one.
 */
package my.android.calc;

import calc.app.CalcContext;

final class DelayedTaskRunnable implements Runnable
{
	final MainActivity activity;
	public final int mode;
	
	public DelayedTaskRunnable(final MainActivity activity, final int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		switch (this.mode)
		{
			// autoSizeText returns true when sizing succeeded, so the task stops re-posting
			// itself.
			case ( 0 ): if (activity.inputHandler.autoSizeText(true)) break;
			            // Retry until it succeeds
			            CalcContext.getHandler().postDelayed(this, 50);       
			            break;
			default: CalcContext.keyboardController.scrollKeyboard(1, false);
		}
	}
}
