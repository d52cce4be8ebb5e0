/*
 * Click handler that routes a view click to one of three static MainActivity methods, passing the
 * stored target and the clicked view; the mode picks both the method and the target's cast.
 */
package app.support;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.minelio.popporn.MainActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public final Object target;

    public ViewClickListener(MainActivity activity, int mode, View target) { this.mode = mode; this.activity = activity; this.target = target; }

    /**
     * This overload fixes mode 0, so the target is an HtLesson; the other constructor takes mode
     * from the caller, where 1 expects a TextView and any other value a LinearLayout.
     */
    public ViewClickListener(MainActivity activity, HtLesson lesson) { this.mode = 0; this.activity = activity; this.target = lesson; }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.childAcademy(this.activity, (HtLesson) this.target, view);
                return;
            case 1:
                MainActivity.childScreenClick((TextView) this.target, this.activity, view);
                return;
            default:
                MainActivity.onChildHelpClick((LinearLayout) this.target, this.activity, view);
        }
    }


}
