package my.android.calc;

import android.view.MotionEvent;
import android.view.View;

/**
 * Snaps the paged scroll view to a page on release and tracks horizontal speed while moving.
 */
final class ScrollTouchListener implements View.OnTouchListener
{
	final MyScrollView scrollView;
	
	ScrollTouchListener(final MyScrollView scrollView)
	{
		this.scrollView = scrollView;
	}
	
	@Override
	public final boolean onTouch(final View v, final MotionEvent event)
	{
	    MyScrollView scrollView = this.scrollView;
	    
		// Let the Simple On Gesture detector parse this event
		if (scrollView.gestureDetector.onTouchEvent(event))
		{
			return true;
		}

		switch (event.getAction())
		{
			case ( MotionEvent.ACTION_DOWN ):
				scrollView.stopPropagation();
				break;

			case ( MotionEvent.ACTION_CANCEL ):
			case ( MotionEvent.ACTION_UP ):
				// With scrolling disabled the release is consumed without snapping or forwarding a
				// tap.
				if (!((MyScrollView) v).scrollEnabled) return true;

				// Invalidate the downTime
				scrollView.downTime = 0;

				// Jump to a new view if we have scrolled
				// sufficiently far enough or fast enough
				final int currentScrollX = scrollView.getScrollX();
				final int jumpToX;
				{
					final int cellWidth = v.getMeasuredWidth();
					final int scrollThreshold = cellWidth / 2;
	
					// If we're flinging at the time, jump the next page according to
					// the fling direction. otherwise just snap to the nearest page.
					if (Math.abs(scrollView.flingVelocity) > 600)
						 jumpToX = scrollView.flingVelocity > 0 ? 0 : cellWidth;
					else jumpToX = (currentScrollX + scrollThreshold) / cellWidth * cellWidth;
				}

				// Already on a page with no fling counts as a tap and is forwarded to the touched
				// view.
				if (currentScrollX != jumpToX)
				{
					// Smooth Scroll to the view we determined
					scrollView.smoothScrollTo(jumpToX, 0);
				}
				else if (!scrollView.touchHandled
						&& scrollView.touchedView != null
						&& event.getAction() == MotionEvent.ACTION_UP)
				{
					// If this was just a 'tap', notify our touchedView
					scrollView.lastEvent.setAction(MotionEvent.ACTION_UP);
					scrollView.touchedView.dispatchTouchEvent(scrollView.lastEvent);
				}

				return true;

			case ( MotionEvent.ACTION_MOVE ):
				// Calculate how fast we are moving (according to our calculations)
				// and use that to determine whether we should scroll
				if (!((MyScrollView) v).scrollEnabled) return true;

				final int currentTouchX = (int) event.getX();
				final long currentTouchTime = event.getEventTime();

				++scrollView.moveCount;

				// The first move only records the start point and time; no speed is computed yet.
				if (scrollView.downTime == 0)
				{
					scrollView.touchX = currentTouchX;
					scrollView.downTime = event.getEventTime();
					scrollView.flingVelocity = 0;
					scrollView.resetTracking();
					scrollView.touchHandled = false;
					return true;
				}
				
				// Movement under 60 pixels before any speed is measured is treated as jitter, not
				// a scroll.
				if (scrollView.flingVelocity == 0
						&& Math.abs(scrollView.touchX - currentTouchX) < 60)
				{
					return true;
				}
				
				scrollView.touchHandled = true;

				// Time elapsed since the start of the measurement
				final long elapsedTime =
					currentTouchTime - scrollView.downTime;

				// Calculate the speed according to the time drift
				if (elapsedTime != 0) scrollView.flingVelocity
					= (int) ((float) (currentTouchX - scrollView.touchX)
						/ (float) elapsedTime * 1000.0f);
				else scrollView.flingVelocity = 1;

				scrollView.elapsedTime = elapsedTime;

				// Restart the measurement if it has been running for a while
				if (scrollView.elapsedTime > 200)
				{
					scrollView.touchX = currentTouchX;
					scrollView.downTime = currentTouchTime;
				}

			// ACTION_MOVE falls through and returns false so the view still scrolls itself.
			default:
		}

		return false;
	}
}
