/*
 * Holds a MainActivity and two untyped arguments, and on get() forwards them to the MainActivity
 * method that kind selects.
 */
package app.support;

import android.location.LocationManager;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class TwoArgumentProvider implements ValueProvider {
    public final MainActivity activity;
    public final Object arg1;
    public final Object arg2;
    public final int kind;

    public TwoArgumentProvider(MainActivity activity, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final Object get() {
        // The casts must match kind: 0 expects a String and a ValueHolder, 1 a String and a
        // JSONObject, and any other value a LocationManager and a LocationConsumer. A
        // mismatch throws ClassCastException.
        switch (this.kind) {
            case 0:
                return MainActivity.chooseLockLength(this.activity, (String) this.arg1, (ValueHolder) this.arg2);
            case 1:
                return MainActivity.chooseParentPauseLength(this.activity, (String) this.arg1, (JSONObject) this.arg2);
            default:
                return MainActivity.freshLocationAction(this.activity, (LocationManager) this.arg1, (LocationConsumer) this.arg2);
        }
    }
}
