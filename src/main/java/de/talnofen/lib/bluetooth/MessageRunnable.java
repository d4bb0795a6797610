package de.talnofen.lib.bluetooth;

import android.view.View;
import android.widget.Toast;

/**
 * Posted with runOnUiThread. Without a message area it falls back to a Toast holding the same
 * string.
 */
class MessageRunnable implements Runnable {
    final HandControlActivity activity;
    private final int resId;
    private final int hideMillis;

    MessageRunnable(HandControlActivity activity, int p_resId, int p_hideMillis) {
        this.activity  = activity;
        resId = p_resId;
        hideMillis = p_hideMillis;
    }

    public void run() {
        if (activity.messageView == null) {
            // Show toast, if no message area exists
            Toast.makeText(activity, activity.getResources().getString(resId), Toast.LENGTH_LONG).show();
        } else {
            // Set message text
            activity.messageView.setText(resId);

            // Check for frame, where the message area is accessable 
            int maxChild = activity.flipper.getChildCount() - 2;
            if (activity.splashEnabled)
                maxChild -= 1;

            // INVISIBLE keeps the area's layout space, while GONE removes it.
            if (activity.flipper.getDisplayedChild() < maxChild)
                // Show message area
                activity.messageView.setVisibility(View.VISIBLE);
            else
                // Hide message area only
                activity.messageView.setVisibility(View.INVISIBLE);

            // Optional: add task to hide the message view on message timeout
            if (hideMillis != 0) {
                // Each message schedules its own hide. A timeout of 0 leaves the message visible.
                activity.messageView.postDelayed(new MessageHideRunnable(this), hideMillis);
            }
        }       
    }
}
