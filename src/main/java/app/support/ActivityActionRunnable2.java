/*
 * Defers one of five MainActivity actions as a Runnable, capturing the activity, an integer index
 * and a payload whose real type depends on kind. The two-argument constructor always builds kind 0
 * with a Transform payload. The four-argument constructor takes the kind directly, and the caller
 * must pass a payload that matches it. The wrong pairing fails with a ClassCastException only when
 * run executes.
 */
package app.support;

import android.view.View;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class ActivityActionRunnable2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    public final Object payload;

    public ActivityActionRunnable2(MainActivity activity, Transform item, int i) {
        super();
        this.kind = 0;
        this.activity = activity;
        this.payload = item;
        this.index = i;
    }

    /**
     * The payload must match the kind: a TakoPhrases for 1, a View for 2, a JSONObject for 3 and a
     * String for any other kind.
     */
    public ActivityActionRunnable2(MainActivity activity, int i, Object str, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.index = i;
        this.payload = str;
    }

    @Override
    public final void run() {
        // Each case casts the payload to the type its MainActivity helper expects and passes the
        // stored index alongside it.
        switch (this.kind) {
            case 0:
                Transform item = (Transform) this.payload;
                MainActivity.postChildRequest(this.activity, item, this.index);
                return;
            case 1:
                TakoPhrases cred = (TakoPhrases) this.payload;
                MainActivity.sendSafeCheckinAction(this.activity, this.index, cred);
                return;
            case 2:
                View refreshBtn = (View) this.payload;
                MainActivity.refreshButtonRetry(this.activity, this.index, refreshBtn);
                return;
            case 3:
                JSONObject o = (JSONObject) this.payload;
                MainActivity.parentChildRowOpen(this.activity, this.index, o);
                return;
            default:
                String id = (String) this.payload;
                MainActivity.parentDeviceAction(this.activity, this.index, id);
                return;
        }
    }
}
