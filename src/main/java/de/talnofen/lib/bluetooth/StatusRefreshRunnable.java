/*
 * Run on the UI thread by setLevels. It redraws the LED views or the status views, each group only
 * when its changed flag is set.
 */
package de.talnofen.lib.bluetooth;

class StatusRefreshRunnable implements Runnable {
    final HandControlActivity activity;

    StatusRefreshRunnable(HandControlActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Update LEDs
        if (activity.ledChanged)
            activity.applyLedLevels();
        if (activity.statusChanged)
            activity.applyStatusLevels();        
    }
}
