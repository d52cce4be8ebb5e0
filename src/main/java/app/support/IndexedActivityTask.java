/*
 * Defers one of five MainActivity actions as a Runnable, capturing the activity, an integer index
 * and a payload whose real type depends on kind. The three-argument constructor always builds kind 0
 * with a Transform payload. The four-argument constructor takes the kind directly, and the caller
 * must pass a payload that matches it. The wrong pairing fails with a ClassCastException only when
 * run executes.
 */
package app.support;

import android.view.View;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class IndexedActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    public final Object payload;

    public IndexedActivityTask(MainActivity activity, Transform onResult, int index) {
        this.kind = 0;
        this.activity = activity;
        this.payload = onResult;
        this.index = index;
    }

    /**
     * The payload must match the kind: a TakoPhrases for 1, a View for 2, a JSONObject for 3 and a
     * String for any other kind.
     */
    public IndexedActivityTask(MainActivity activity, int index, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case casts the payload to the type its MainActivity helper expects and passes the
        // stored index alongside it.
        switch (this.kind) {
            case 0:
                MainActivity.postChildRequest(this.activity, (Transform) this.payload, this.index);
                return;
            case 1:
                MainActivity.sendSafeCheckinAction(this.activity, this.index, (TakoPhrases) this.payload);
                return;
            case 2:
                MainActivity.refreshButtonRetry(this.activity, this.index, (View) this.payload);
                return;
            case 3:
                MainActivity.parentChildRowOpen(this.activity, this.index, (JSONObject) this.payload);
                return;
            default:
                MainActivity.pollDeviceLocation(this.activity, this.index, (String) this.payload);
                return;
        }
    }
}
