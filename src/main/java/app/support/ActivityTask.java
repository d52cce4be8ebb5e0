/*
 * Runnable that calls one of two static MainActivity actions with a stored string. The
 * constructor's argument order sets the mode: activity first gives the row action, and string
 * first gives the unpair confirmation.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String value;

    public ActivityTask(MainActivity mainActivity, String str) { this.mode = 0; this.activity = mainActivity; this.value = str; }

    public ActivityTask(String str, MainActivity mainActivity) { this.mode = 1; this.value = str; this.activity = mainActivity; }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.parentChildRowAction(this.value, this.activity);
                return;
            default:
                MainActivity.unpairDeviceNow(this.value, this.activity);
                return;
        }
    }
}
