/*
 * Holds a HorizontalScrollView and a saved x offset. When run, it scrolls back to that offset with
 * y set to 0.
 */
package app.keypad;

import android.widget.HorizontalScrollView;

// restores the horizontal scroll position if it has changed
final class ScrollRestorer implements Runnable {
    final HorizontalScrollView view;
    final int scrollTarget;
    ScrollRestorer(final HorizontalScrollView _view, final int hStart) {
        super();
        view = _view;
        scrollTarget = hStart;
    }
    @Override
    public final void run() {
        // Skipping the call when the offset already matches avoids a redundant scroll.
        if (scrollTarget != view.getScrollX()) {
            view.scrollTo(scrollTarget, 0);
        }
    }
}
