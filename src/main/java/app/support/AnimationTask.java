/*
 * Runnable by kind: 0 is BubbleView's idle loop (breath, sway and a small hop, reposted every
 * period), 1 lands the hop, 2 returns the shadow to its width, 3 finishes the device admin
 * receiver's pending broadcast.
 */
package app.support;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import pl.minelio.popporn.PopPornDeviceAdminReceiver;

/**
 * Each instance is a single job: kind picks the branch in run and fixes the type that target must
 * have, and a mismatch throws ClassCastException only when run executes.
 */
public final class AnimationTask implements Runnable {
    public final int kind;
    public final Object target;

    public AnimationTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BubbleView view = (BubbleView) target;
                // The kind 0 loop ends by returning here without reposting, once animators are
                // switched off system-wide or the bubble has left its window.
                if (!ValueAnimator.areAnimatorsEnabled() || !view.isAttachedToWindow())
                    return;
                Motion motion = view.ageGroup.animationParams();
                // Negative so the icon rises; with iconSize 100 and hop 0.2 the lift is 100 × 0.2
                // × 0.25 = 5 px upward.
                float lift = -view.iconSize * motion.hop * 0.25F;
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view.icon,
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0F, 1.0F + motion.breath, 1.0F),
                        PropertyValuesHolder.ofFloat(View.ROTATION, 0.0F, motion.swayDeg, -motion.swayDeg, 0.0F),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0F, lift, 0.0F));
                // Moving for half the period leaves the icon still for the other half; a 3200 ms
                // period gives 1600 ms of motion, then 1600 ms at rest.
                animator.setDuration(motion.periodMs / 2);
                view.bounceAnimator = animator;
                animator.start();
                // Reposting the same task for the full period keeps the loop running.
                view.icon.postDelayed(this, motion.periodMs);
                return;
            }
            case 1:
                ((BubbleView) target).icon.animate().translationY(0.0F).setDuration(220).start();
                return;
            case 2:
                ((BubbleView) target).shadow.animate().scaleX(1.0F).setDuration(220).start();
                return;
            default:
                // Every kind other than 0, 1 and 2 lands here, so target must then be an
                // IndexedFunction.
                PopPornDeviceAdminReceiver.callFinishPending((IndexedFunction) target);
        }
    }
}
