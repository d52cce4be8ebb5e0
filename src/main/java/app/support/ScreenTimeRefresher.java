/*
 * Keeps a screen-time card up to date by re-running itself once a minute on the activity's
 * screenTimeHandler until that handler drops it.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ScreenTimeRefresher implements Runnable {
    public final MainActivity activity;

    public ScreenTimeRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.refreshScreenTimeCard();
        // Rescheduling only after the refresh keeps the 60000 ms delay measured from the end of
        // each run.
        this.activity.screenTimeHandler.postDelayed(this, 60000L);
    }
}
