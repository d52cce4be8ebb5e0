/*
 * Supplies a value on demand by calling one of two static MainActivity helpers with the same
 * activity and three captured objects. The kind chosen at construction picks the helper, so one
 * class serves as two separate deferred callbacks.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivitySupplier implements ValueProvider {
    public final int kind;
    public final MainActivity activity;
    public final ValueHolder first;
    public final TakoPhrases second;
    public final ChildCredentials third;

    public ActivitySupplier(MainActivity activity, ValueHolder bubble, TakoPhrases phrases, ChildCredentials credentials, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = bubble;
        this.second = phrases;
        this.third = credentials;
    }

    @Override
    public final Object get() {
        // Only kind 0 reaches childScreenAction; every other kind value, not just 1, falls to
        // childHelpRender, and the helper's return value is passed back unchanged.
        switch (this.kind) {
            case 0:
                return MainActivity.childScreenAction(this.activity, this.first, this.second, this.third);
            default:
                return MainActivity.childHelpRender(this.activity, this.first, this.second, this.third);
        }
    }
}
