/*
 * Defers a MainActivity call until get() runs, holding the request and child ids, the activity and
 * the request's card. Kind 0 routes to approveChildRequest, and any other value routes to
 * denyChildRequest.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityAction implements ValueProvider {
    public final MainActivity activity;
    public final ValueHolder card;
    public final String requestId;
    public final String childId;
    public final int kind;

    public ActivityAction(String requestId, String childId, MainActivity activity, ValueHolder card, int kind) {
        this.kind = kind;
        this.requestId = requestId;
        this.childId = childId;
        this.activity = activity;
        this.card = card;
    }

    @Override
    public final Object get() {
        // Only kind 0 is told apart; every other kind takes the default branch.
        switch (this.kind) {
            case 0:
                return MainActivity.approveChildRequest(this.requestId, this.childId, this.activity, this.card);
            default:
                return MainActivity.denyChildRequest(this.requestId, this.childId, this.activity, this.card);
        }
    }
}
