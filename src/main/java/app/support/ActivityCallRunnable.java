/*
 * Runnable that defers one of two static MainActivity calls, chosen by the constructor used. The
 * constructor taking two JSONObjects sets mode 0 and applies pause protection. The one taking
 * TakoPhrases and a ValueProvider sets mode 1 and sends an offline mission.
 */
package app.support;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class ActivityCallRunnable implements Runnable {
    public final int value;
    public final int mode;
    /**
     * first and second are untyped and cast back in run, so their types must match the mode set
     * next to them.
     */
    public final Object first;
    public final MainActivity activity;
    public final Object second;

    public ActivityCallRunnable(int missionIndex, MainActivity activity, TakoPhrases phrases, ValueProvider after) { this.mode = 1; this.value = missionIndex; this.activity = activity; this.first = phrases; this.second = after; }

    public ActivityCallRunnable(MainActivity activity, int durationOrdinal, JSONObject child, JSONObject policy) { this.mode = 0; this.activity = activity; this.value = durationOrdinal; this.first = child; this.second = policy; }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyPauseProtection(this.activity, this.value, (JSONObject) this.first, (JSONObject) this.second);
                return;
            default:
                MainActivity.sendOfflineMission(this.value, this.activity, (TakoPhrases) this.first, (ValueProvider) this.second);
                return;
        }
    }
}
