/*
 * Turns a fling into a tab switch: a fling faster than 200 px/s along an axis counts as a swipe in
 * that axis once it covers more than 120 px, and only a purely horizontal swipe moves the tab.
 */
package my.android.calc.view.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.gesture.SwipeListener;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private SwipeListener listener;
	
	public final void setListener(final SwipeListener l)
	{
		this.listener = l;
	}
	
	   @Override
	   public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	         float velocityY)
	   {
		   final SwipeListener l = listener;
		   // Returning false leaves the event unconsumed when there is no listener or a missing
		   // start or end event.
		   if (l == null || e1 == null || e2 == null) return false;
		   
	    	final int SWIPE_MIN_DISTANCE = 120;
	    	final int SWIPE_THRESHOLD_VELOCITY = 200;
	    	
	         boolean top2bottom = false;
	         boolean bottom2top = false;
	         boolean right2left = false;
	         boolean left2right = false;
	         
	         // vertical swiping
	         if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
	         {
	            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) bottom2top = true;
	            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) top2bottom = true;
	         }

	         // horizontal swiping
	         if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	         {
	            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) right2left = true;
	            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) left2right = true;
	         }
	         
	         // The listener must be a TabSwipeBridge, or this cast throws ClassCastException.
	         final TabSwipeBridge bridge = (TabSwipeBridge) l;
	         
	         // Only a purely horizontal fling switches the tab
	         if (top2bottom || bottom2top || !(right2left || left2right)) return false;
	         
	         // E.g. x going from 300 to 100 at -500 px/s is right to left and moves to the next
	         // tab (+1); left to right moves back (-1).
	         bridge.activity.switchTab(right2left ? 1 : -1);
	         return true;
	   }
	}
