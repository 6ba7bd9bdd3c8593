/*
 * Tab activity that sends each touch through a gesture detector whose fling listener calls
 * switchTab, and cancels the touch for child views when the detector consumes it.
 */
package my.android.calc.view.helper;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import my.android.calc.MainActivity;

import calc.app.CalcContext;

/**
 * A TabActivity that switches tabs on a left/right swipe
 */
public abstract class TabWithSwipeActivity extends TabActivity
{
	private GestureDetector gestureDetector;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	     super.onCreate(savedInstanceState);
	     
	     // Start over from the main activity if it is gone
	     if (CalcContext.activity == null)
	     {
	    	 finish();
	    	 startActivity(new Intent(this, MainActivity.class));
	    	 return;
	     }

		setRequestedOrientation(MainActivity.screenOrientation);
	     // create the gesture detector
	     SwipeGestureListener tabhandler = new SwipeGestureListener();

	     // The listener is attached after the detector is built; it only has to be in place before
	     // the first fling.
	     gestureDetector = new GestureDetector(tabhandler);
	     
	     tabhandler.setListener(new TabSwipeBridge(this));
	  }

	  @Override
	  public final boolean dispatchTouchEvent(MotionEvent me) {
	    if (this.gestureDetector.onTouchEvent(me)) {
	        // A consumed gesture reaches child views as ACTION_CANCEL, so a swipe ends their touch
	        // instead of counting as a tap.
	        me.setAction(MotionEvent.ACTION_CANCEL);
	    }
	    
	    return super.dispatchTouchEvent(me);
	  }

	/**
	 * Receives +1 for the next tab and -1 for the previous one.
	 */
	public abstract void switchTab(final int delta);
}
