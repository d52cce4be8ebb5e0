/*
 * Vertical or horizontal LinearLayout that caps its measured width at a configurable content width
 * plus its horizontal padding. A wider parent offer is replaced by an exact width, and narrower or
 * unconstrained offers pass through untouched.
 */
package app.support;

import android.view.View;
import android.widget.LinearLayout;

import pl.minelio.popporn.MainActivity;

public final class MaxWidthLinearLayout extends LinearLayout {
    /**
     * Defaults to Integer.MAX_VALUE, which leaves the width uncapped until a smaller limit is set.
     */
    public int maxContentWidthPx = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(MainActivity context) {
        super(context);
    }

    public final int getMaxContentWidthPx() {
        return this.maxContentWidthPx;
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // computed as long so the default Integer.MAX_VALUE plus padding cannot overflow
        final long contentMax = (long) this.maxContentWidthPx + this.getPaddingLeft() + this.getPaddingRight();
        // UNSPECIFIED carries no real size to cap. Example: a cap of 600 with 16
        // px padding on each side gives 632, so an AT_MOST 1080 offer becomes EXACTLY 632, while a
        // 500 offer is kept. The int cast only happens when contentMax is below widthSize, so it
        // never truncates.
        final int newWidthSpec = (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) && (widthSize > contentMax)
            ? View.MeasureSpec.makeMeasureSpec((int) contentMax, View.MeasureSpec.EXACTLY)
            : widthMeasureSpec;
        super.onMeasure(newWidthSpec, heightMeasureSpec);
    }

    public final void setMaxContentWidthPx(final int value) {
        // requestLayout makes the new cap take effect on the next measure pass.
        this.maxContentWidthPx = value;
        this.requestLayout();
    }
}
