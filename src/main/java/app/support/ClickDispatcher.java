/*
 * One click-listener class covers two uses, chosen by kind. Kind 0 passes the stored TextView and
 * the clicked view to MainActivity.toggleChildSees. Any other kind hides the stored view as a
 * BubbleView.
 */
package app.support;

import android.view.View;
import android.widget.TextView;

import pl.minelio.popporn.MainActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final View view;

    public ClickDispatcher(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // The stored view is cast only when clicked, so a view of the wrong type for its kind
        // throws ClassCastException at click time, not at construction.
        switch (this.kind) {
            case 0:
                MainActivity.toggleChildSees((TextView) this.view, view);
                return;
            default:
                ((BubbleView) this.view).hide();
                return;
        }
    }
}
