/*
 * Builds a vertical widget with a speech-bubble label above a character icon standing on an oval
 * shadow. showText sets the label, hides it when the text is blank and keeps the accessibility
 * description in step. hide notifies the hide callback, hands the text on for the youngest age
 * group, then plays a hop on the icon and a squeeze on the shadow. Attaching to a window posts a
 * repeating animation task, and detaching cancels it, the bounce animator and any running icon
 * animation. Every animation is skipped when the system has animators turned off.
 */
package app.support;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.minelio.popporn.MainActivity;

public final class BubbleView extends LinearLayout {
    public static final int DEFAULT_STATE = 0;

    /**
     * Selects the icon drawable and the hop height, and decides whether hide passes the text on.
     */
    public final AgeGroup ageGroup;
    public final Transform textListener;
    public final ValueProvider hideListener;

    public final ImageView icon;
    public final View shadow;
    public final TextView label;
    public final int iconSize;
    /**
     * Last text given to showText, possibly null; hide reads it.
     */
    public String bubbleText;

    /**
     * Posted to the icon on every attach and removed on detach, so at most one is pending at a
     * time.
     */
    public final AnimationTask animTask;

    /**
     * Only ever cancelled and cleared here, on detach.
     */
    public ObjectAnimator bounceAnimator;

    public BubbleView(
            MainActivity activity,
            ScreenScale ui,
            AgeGroup ageGroup,
            TakoMood emotion,
            int sizeDp,
            String textDefault,
            Transform onBubbleTextChange,
            ValueProvider onBubbleHide
    ) {
        super(activity);

        this.ageGroup = ageGroup;
        this.textListener = onBubbleTextChange;
        this.hideListener = onBubbleHide;

        this.icon = new ImageView(activity);
        this.shadow = new View(activity);
        this.label = ui.createTextView(
                "",
                19f,
                850,
                0xFF16314F, // Tako text
                Gravity.CENTER
        );
        this.iconSize = ui.dp(sizeDp);
        this.bubbleText = textDefault;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClipChildren(false);
        setClipToPadding(false);

        // The same value goes to BubbleDrawable and is added to the label's bottom padding, which
        // keeps the two in step.
        float tailHeight = 10f * ui.density;

        BubbleDrawable drawable = new BubbleDrawable(tailHeight, 20.0f * ui.density);

        label.setBackground(drawable);
        label.setPadding(
                ui.dp(18),
                ui.dp(11),
                ui.dp(18),
                ui.dp(11) + (int)(tailHeight)
        );
        ui.applyElevation(label, 4);
        label.setMaxWidth(ui.dp(320));

        addView(label, ScreenScale.defaultGravityParams(ui, Gravity.CENTER_HORIZONTAL, 6, 2));

        FrameLayout iconWrap = new FrameLayout(activity);

        iconWrap.setClipChildren(false);
        iconWrap.setClipToPadding(false);

        GradientDrawable shadowDrawable = new GradientDrawable();
        shadowDrawable.setShape(GradientDrawable.OVAL);
        // Alpha 0.13 becomes (int)(255 * 0.13) = 33, shifted into the top byte over the fixed RGB
        // value.
        shadowDrawable.setColor(
                ((int) (255 * AppUtils.clampUnit(0.13f)) << 24) | 0x1F4677
        );
        shadow.setBackground(shadowDrawable);

        // The shadow is sized from the icon height: for iconSize 100 px it is 62 px wide and 8 px
        // tall, pinned to the bottom centre.
        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(
                (int) (iconSize * 0.62f),
                (int) (iconSize * 0.08f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );

        iconWrap.addView(shadow, shadowParams);

        icon.setImageResource(emotion.drawableFor(ageGroup));
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                iconSize,
                Gravity.CENTER_HORIZONTAL
        );
        // The 3 % bottom margin lifts the icon slightly, so the shadow shows beneath it.
        iconParams.bottomMargin = (int) (iconSize * 0.03f);

        iconWrap.addView(icon, iconParams);

        addView(iconWrap, ScreenScale.defaultGravityParams(ui, Gravity.CENTER_HORIZONTAL, 0, 6));

        // Called without animation, so the first text appears at once but still sets visibility
        // and the content description.
        showText(textDefault, false);

        this.setClickable(true);
        this.setFocusable(true);

        this.setOnClickListener(new ClickDispatcher(this, 1));

        this.animTask = new AnimationTask(0, this);
    }

    /**
     * Returns false when the system has disabled animator durations; every animation path here
     * checks it first.
     */
    private boolean getAnimOn() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Stores the text even when it is null, so a later hide sees exactly what was last shown.
     */
    public void showText(
            String text,
            boolean animated
    ) {
        this.bubbleText = text;

        String labelText = text != null ? text : "";
        label.setText(labelText);

        boolean isTextEmpty = text == null || TextUtilsKt.isBlank(text);
        label.setVisibility(isTextEmpty ? View.GONE : View.VISIBLE);

        if (text == null || TextUtilsKt.isBlank(text)) {
            setContentDescription("Tako");
        } else {
            // The spoken description rewrites two fixed phrases into their read-aloud forms before
            // prefixing the character name.
            String accessibilityText = TextUtilsKt.replace(
                    TextUtilsKt.replace(
                            text,
                            "+100 aury",
                            "plus sto aury"
                    ),
                    "Duże W",
                    "duża wygrana"
            );

            setContentDescription(
                    "Tako: " + accessibilityText
            );
        }

        // Null or blank text hides the label, so there is nothing to pop in and the method stops
        // before animating.
        if (!animated ||
                !getAnimOn() ||
                text == null ||
                TextUtilsKt.isBlank(text))
            return;

        // The pivot sits at the bottom centre, so the label grows upward out of the icon. It uses
        // the current size, which is 0 before the first layout.
        label.setPivotY(label.getHeight());
        label.setPivotX(label.getWidth() / 2f);
        label.setScaleX(0.7f);
        label.setScaleY(0.7f);
        label.setAlpha(0f);

        // The overshoot tension of 1.8 makes the scale pass 1 briefly before settling; alpha fades
        // from 0 to 1 over the same 320 ms.
        label.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setInterpolator(
                        new OvershootInterpolator(1.8f)
                )
                .setDuration(320)
                .start();
    }

    /**
     * The hide callback runs before anything else, and the text hand-off happens even when
     * animations are off; only the hop is skipped then.
     */
    public void hide() {
        if (hideListener != null) {
            hideListener.get();
        }

        String text = bubbleText;
        AgeGroup group = ageGroup;

        boolean isKid = group == AgeGroup.LITTLE;

        // The youngest age group also gets the bubble text passed on
        if (isKid &&
                text != null &&
                !TextUtilsKt.isBlank(text)
        ) {
            if (textListener != null) {
                textListener.apply(text);
            }
        }

        if (!getAnimOn())
            return;

        Motion params = group.animationParams();

        // Negative Y moves the icon up: with iconSize 120 and a hop of 0.25 the icon rises 30 px.
        float translationY = -iconSize * params.hop;

        // Cancels any running icon animation first, so repeated calls restart the hop instead of
        // stacking it.
        icon.animate().cancel();

        // The end actions run only when the animations finish, so with animators disabled neither
        // AnimationTask 1 nor 2 is started.
        icon.animate()
                .translationY(translationY)
                .setDuration(170)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new AnimationTask(1, this))
                .start();

        shadow.animate()
                .scaleX(0.78f)
                .setDuration(170)
                .withEndAction(new AnimationTask(2, this))
                .start();
    }

    public final String getBubbleText() {
        return bubbleText;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!getAnimOn())
            return;

        // Removing before posting keeps re-attaches from queueing a second copy of the task.
        icon.removeCallbacks(animTask);
        icon.post(animTask);
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs before super so nothing posted or animating outlives the window attachment.
        icon.removeCallbacks(animTask);

        Animator bounce = bounceAnimator;
        if (bounce != null) {
            bounce.cancel();
        }
        bounceAnimator = null;
        icon.animate().cancel();

        super.onDetachedFromWindow();
    }
}
