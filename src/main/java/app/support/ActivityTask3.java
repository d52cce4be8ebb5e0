/*
 * Holds a MainActivity and two untyped arguments, and on get() forwards them to the MainActivity
 * method that kind selects.
 */
package app.support;

import android.location.LocationManager;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class ActivityTask3 implements ValueProvider {
    public final MainActivity activity;
    public final Object arg1;
    public final Object arg2;
    public final int kind;

    public ActivityTask3(MainActivity activity, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final Object get() {
        MainActivity activity = this.activity;
        Object arg1 = this.arg1;
        Object arg2 = this.arg2;
        // The casts must match kind: 0 expects a String and a ValueHolder, 1 a String and a
        // JSONObject, and any other value a LocationManager and a LocationConsumer. A
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                return MainActivity.parentDevice(activity, (String) arg1, (ValueHolder) arg2);
            case 1:
                return MainActivity.parentChildAction(activity, (String) arg1, (JSONObject) arg2);
            default:
                return MainActivity.freshLocationAction(activity, (LocationManager) arg1, (LocationConsumer) arg2);
        }
    }
}
