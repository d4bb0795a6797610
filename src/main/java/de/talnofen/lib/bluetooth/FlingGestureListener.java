/*
 * Turns a horizontal fling into a page change on the activity's flipper, with slide animations
 * that match the direction. GestureTouchListener and onTouchEvent feed touches to the
 * GestureDetector that wraps this listener.
 */
package de.talnofen.lib.bluetooth;

import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HandControlActivity activity;

    FlingGestureListener(HandControlActivity activity) {
        this.activity  = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // More than 250 px of vertical travel is not treated as a horizontal swipe.
            if (Math.abs(e1.getY() - e2.getY()) > 250) 
                return false;

            // Index of the last swipeable page. The last two children are options and info, and
            // with the splash screen on, the child before them is the splash. Example: 6 children
            // with splash gives 6 - 3 - 1 = 2, so only pages 0 to 2 can be swiped.
            int lastChild = activity.flipper.getChildCount() - 3;
            if (activity.splashEnabled)
                lastChild -= 1;

            int displayChild = activity.flipper.getDisplayedChild();
            // On the splash, options or info page, a fling never changes the page.
            if (displayChild <= lastChild) {
                // Right to left swipe 
                if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    if (displayChild < lastChild) {
                        activity.flipper.setInAnimation(activity.slideInFromRight());
                        activity.flipper.setOutAnimation(activity.slideOutToLeft());
                        activity.flipper.setDisplayedChild(++displayChild);
                    }
                }

                // Left to right swipe
                else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    if (displayChild > 0) {
                        activity.flipper.setInAnimation(activity.slideInFromLeft());
                        activity.flipper.setOutAnimation(activity.slideOutToRight());
                        activity.flipper.setDisplayedChild(--displayChild);
                    }
                }
            }
        }
        catch(Exception e) {
            // Nothing
        }
        return false;
    }
}
