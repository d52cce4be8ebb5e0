/*
 * Touch listener that shrinks a view to 95% on press and springs it back with an overshoot on
 * release. It never consumes the event.
 */
package app.support;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public final class PressScaleTouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// With system animations turned off no scaling runs at all.
		if (!ValueAnimator.areAnimatorsEnabled()) return false;  // respect Remove Animations
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
				break;
			case MotionEvent.ACTION_UP:
			// Cancel is handled like up, so a gesture taken over by a scrolling parent does not
			// leave the view shrunk.
			case MotionEvent.ACTION_CANCEL:
				view.animate()
				    .scaleX(1f).scaleY(1f)
				    .setInterpolator(new OvershootInterpolator(2.2f))
				    .setDuration(260).start();
				break;
			default:
				break;
		}
		return false;  // let the tap fall through to the onClickListener
	}
}
