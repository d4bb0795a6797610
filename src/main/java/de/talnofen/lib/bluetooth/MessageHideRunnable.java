/*
 * Hides the activity's message area. MessageRunnable posts it with a delay when a message has a
 * timeout.
 */
package de.talnofen.lib.bluetooth;

import android.view.View;

class MessageHideRunnable implements Runnable { 
    final MessageRunnable messageTask;

    MessageHideRunnable(MessageRunnable p_messageTask) {
        messageTask = p_messageTask;
    }

    public void run() {
        messageTask.activity.messageView.setVisibility(View.GONE);
    }
}
