/*
 * Click listener around a ValueProvider. Depending on kind it either just evaluates the provider,
 * or hands the provider and the clicked view to one of five static MainActivity handlers that
 * decide what to do with them.
 */
package app.support;

import android.view.View;

import pl.minelio.popporn.MainActivity;

public final class ProviderClickListener implements View.OnClickListener {
    public final int kind;
    public final ValueProvider target;

    public ProviderClickListener(ValueProvider target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 behave the same: the provider is evaluated for its side effects,
                // and its return value and the clicked view are both ignored.
                this.target.get();
                return;
            case 1:
                this.target.get();
                return;
            case 2:
                MainActivity.htCardRowAction(this.target, view);
                return;
            case 3:
                MainActivity.dispatchClick(this.target, view);
                return;
            case 4:
                MainActivity.roundActionClick(this.target, view);
                return;
            case 5:
                MainActivity.onChoiceRowClick(this.target, view);
                return;
            // Every kind above 5 is routed to runLinkAction.
            default:
                MainActivity.runLinkAction(this.target, view);
                return;
        }
    }
}
