/*
 * Posted by onCreate 3600 ms after the splash page is shown, this switches to the home page.
 */
package de.talnofen.lib.bluetooth;

class SplashHideRunnable implements Runnable {
    final HandControlActivity activity;

    SplashHideRunnable(HandControlActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Show frame #0
        activity.showHomePage();
    }
}
