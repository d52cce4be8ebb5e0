/*
 * Click listener that forwards the clicked view and the activity to one of four static
 * MainActivity handlers, chosen by a kind fixed at construction.
 */
package app.support;

import android.view.View;

import pl.minelio.popporn.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Kinds 0 to 2 pick their own handler; any other value, not only 3, goes to
        // onHtBackPressed.
        switch (this.kind) {
            case 0:
                MainActivity.onPrimaryActionClick(this.activity, view);
                return;
            case 1:
                MainActivity.refreshButtonAction(this.activity, view);
                return;
            case 2:
                MainActivity.childHeaderClick(this.activity, view);
                return;
            default:
                MainActivity.onHtBackPressed(this.activity, view);
                return;
        }
    }
}
