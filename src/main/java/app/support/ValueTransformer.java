/*
 * Adapts three MainActivity helpers to the Transform interface. The kind picks the helper and also
 * fixes the argument type transform expects.
 */
package app.support;

import android.widget.LinearLayout;

import pl.minelio.popporn.MainActivity;

public final class ValueTransformer implements Transform {
    public final int kind;
    public final MainActivity activity;

    public ValueTransformer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object apply(final Object argument) {
        // Kinds 0 and 1 cast the argument to Boolean and any other kind casts it to LinearLayout,
        // so a mismatched argument throws ClassCastException.
        switch (this.kind) {
            case 0:
                return MainActivity.childScreenTodayAction(this.activity, (Boolean) argument);
            case 1:
                return MainActivity.childHelp(this.activity, (Boolean) argument);
            default:
                return MainActivity.parentChildRender(this.activity, (LinearLayout) argument);
        }
    }
}
