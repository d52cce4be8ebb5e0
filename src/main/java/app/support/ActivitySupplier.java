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
    public final ValueHolder bubble;
    public final TakoPhrases phrases;
    public final ChildCredentials credentials;

    public ActivitySupplier(MainActivity activity, ValueHolder bubble, TakoPhrases phrases, ChildCredentials credentials, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bubble = bubble;
        this.phrases = phrases;
        this.credentials = credentials;
    }

    @Override
    public final Object get() {
        // Only kind 0 reaches childScreenAction; every other kind value, not just 1, falls to
        // childHelpRender, and the helper's return value is passed back unchanged.
        switch (this.kind) {
            case 0:
                return MainActivity.childScreenAction(this.activity, this.bubble, this.phrases, this.credentials);
            default:
                return MainActivity.childHelpRender(this.activity, this.bubble, this.phrases, this.credentials);
        }
    }
}
