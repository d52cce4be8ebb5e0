/*
 * Defers a MainActivity call until get() runs, holding the two strings, the activity and the
 * callback. Kind 0 routes to parentDeviceRequestCard, and any other value routes to
 * parentDeviceRequestCallback.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityAction implements ValueProvider {
    public final MainActivity activity;
    public final ValueHolder callback;
    public final String arg1;
    public final String arg2;
    public final int kind;

    public ActivityAction(String arg1, String arg2, MainActivity activity, ValueHolder callback, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object get() {
        int kind = this.kind;
        ValueHolder callback = this.callback;
        MainActivity activity = this.activity;
        String arg2 = this.arg2;
        String arg1 = this.arg1;
        // Only kind 0 is told apart; every other kind takes the default branch.
        switch (kind) {
            case 0:
                return MainActivity.parentDeviceRequestCard(arg1, arg2, activity, callback);
            default:
                return MainActivity.parentDeviceRequestCallback(arg1, arg2, activity, callback);
        }
    }
}
