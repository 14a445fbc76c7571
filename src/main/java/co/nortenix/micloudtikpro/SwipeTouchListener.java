/*
 * Feeds every touch on a view into a GestureDetector and turns flings into four direction hooks
 * that do nothing until a subclass overrides them. onTouch records the view before passing the
 * event on, so the inner listener can forward single taps as clicks to that view. A fling counts
 * only when its main axis covers more than 100 pixels and moves faster than 100 pixels per second.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * Set on each onTouch, before the detector sees the event, so onSingleTapUp always clicks the
     * view the gesture belongs to.
     */
    private View touchedView;

    public SwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new FlingGestureListener());
    }

    /**
     * Empty by default; subclasses override whichever directions they need.
     */
    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    public void onSwipeUp() {}

    public void onSwipeDown() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchedView = v;
        // The detector's answer becomes the listener's answer. Because onDown returns true, the
        // down event is claimed and the view keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming every down is what lets the detector go on to report taps and flings.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Every touch is consumed here, so a tap is handed on as the view's click.
            return touchedView.performClick();
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // The larger displacement picks the axis. For example, diffX = -150, diffY = 40
                // and velocityX = -800 pass both thresholds, so onSwipeLeft runs. An 80 pixel
                // sideways fling triggers nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }

                } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }

    }

}
