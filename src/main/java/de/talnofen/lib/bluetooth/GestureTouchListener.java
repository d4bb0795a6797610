/*
 * Passes touches on the view it is set on to the activity's gesture detector, so flings there flip
 * pages too.
 */
package de.talnofen.lib.bluetooth;

import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final HandControlActivity activity;

    GestureTouchListener(HandControlActivity activity) {
        this.activity  = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return activity.gestureDetector.onTouchEvent(event);
    }
}
