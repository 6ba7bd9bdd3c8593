package my.android.calc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

// horizontal scroll view with its own touch listener
public class MyScrollView extends HorizontalScrollView {

	/**
	 * Horizontal scroller that records the last touched view and event for its touch listener.
	 */
	public boolean scrollEnabled;
	View touchedView 	= null;
	long downTime		= 0;
	int  flingVelocity	= 0;
	long elapsedTime		= 0;
	int moveCount		= 0;
	int touchX;
	boolean touchHandled;
	MotionEvent lastEvent;
	GestureDetector gestureDetector;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scrollEnabled = true;
	}

	// install touch listener and gesture detector
	public final void setupTouch() {
		// Must be called after construction; until then gestureDetector stays null and no listener
		// is attached.
		setOnTouchListener(new ScrollTouchListener(this));
		this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
	}

	// remember touched view and event
	public final void rememberTouch(View v, MotionEvent event){
		this.touchedView	= v;
		this.lastEvent		= event;
	}

	// forget the touched view, so a release does not reach it
	public final void stopPropagation(){
		this.touchedView	= null;
	}

	// restart the move counters
	public final void resetTracking(){
		this.moveCount		= 0;
		this.elapsedTime		= 0;
	}
}
