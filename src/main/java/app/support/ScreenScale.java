/*
 * Builds the app's Android views in code, turning dp sizes into pixels with the display density
 * read once at construction. Higher-level builders (buttons, rows, cards, alert cards, grids,
 * feature tiles, the logo) are assembled from lower ones: createRoundedDrawable for backgrounds,
 * applyElevation for shadows, createTextView and applyWeight for text, and marginParams or
 * gravityParams for layout params. The static helpers take an int mask whose bits swap a passed
 * argument for a fixed default. Every view is created from the one stored context.
 */
package app.support;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.R;

public final class ScreenScale {
    public final Context context;
    /**
     * Pixels per dp. It is read once in the constructor and never refreshed, because the field is
     * final.
     */
    public final float density;
    /**
     * Lazily supplies the Typeface that applyWeight puts on every text view. It is built by a
     * FontLoader that is given this instance.
     */
    public final SafeLazy fontHolder;

    public ScreenScale(MainActivity activity) {
        this.context = activity;
        this.density = this.context.getResources().getDisplayMetrics().density;
        this.fontHolder = new SafeLazy(new FontLoader(0, this));
    }

    /**
     * Scales by density and truncates toward zero. At density 2.75, dp(5) is 13.75 and returns 13.
     */
    public final int dp(int value) {
        return (int)(value * this.density);
    }

    /**
     * The corner radius is scaled without truncation, while the stroke width goes through dp and
     * is truncated. strokeDp is ignored when strokeColor is null.
     */
    public final GradientDrawable createRoundedDrawable(int color, int radiusDp, Integer strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * this.density);
        if(strokeColor != null) {
            drawable.setStroke(this.dp(strokeDp), strokeColor.intValue());
        }

        return drawable;
    }

    public final void applyElevation(View view, int elevationDp) {
        view.setElevation(elevationDp * this.density);
        // Shadow colour setters exist only from API 28. Older devices get the elevation with the
        // default shadow tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The fraction times 255 becomes the alpha byte placed above the 24-bit RGB. For
            // example, 0.2 × 255 truncates to 51 here, and 0.35 gives 89 on the next line.
            view.setOutlineAmbientShadowColor((int) (AppUtils.clampUnit(0.2F) * 255.0F) << 24 | 0x1f4677);
            view.setOutlineSpotShadowColor((int) (AppUtils.clampUnit(0.35F) * 255.0F) << 24 | 0x1f4677);
        }

    }

    /**
     * Sets the shared typeface and then tries the variable-font 'wght' axis. When that is
     * rejected, a static typeface of matching weight replaces it.
     */
    public final void applyWeight(TextView view, int weight) {
        SafeLazy fontHolder = this.fontHolder;
        view.setTypeface((Typeface) fontHolder.getValue());

        // variable font weight first, static typeface as fallback
        boolean applied;
        // Throwable is caught so that a platform without setFontVariationSettings, or a setting it
        // refuses, simply leads to the fallback.
        try {
            applied = view.setFontVariationSettings("'wght' " + weight);
        } catch (Throwable e) {
            applied = false;
        }

        if(!applied) {
            Typeface typeface;
            // From API 28 a typeface can take an explicit weight, which must lie in 1..1000, hence
            // the clamp. Older versions offer only bold or normal, so 600 and above maps
            // to bold: 850 and 650 are bold, 500 is normal.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                typeface = TypefaceCompat.derive((Typeface) fontHolder.getValue(), AppUtils.clampInt(weight, 1, 1000));
            } else {
                typeface = Typeface.create((Typeface) fontHolder.getValue(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
            }

            view.setTypeface(typeface);
        }

    }

    
    /**
     * Every text view passes through here, so the typeface, the weight handling and the 1.08
     * line-spacing multiplier stay uniform. sizeSp is in scaled pixels.
     */
    public final TextView createTextView(CharSequence text, float sizeSp, int weight, int color, int gravity) {
        TextView textView = new TextView(this.context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setGravity(gravity);
        this.applyWeight(textView, weight);
        textView.setLineSpacing(0.0F, 1.08F);
        return textView;
    }


    // bit 8 of the mask replaces the colour with the default text colour
    public static TextView createText(ScreenScale scale, CharSequence text, float sizeSp, int weight, int color, int mask) {
        // Example: createLogo passes mask 24, so 24 & 8 is 8 and its colour argument 0 is
        // replaced. Mask 16 gives 0, so the passed colour is kept.
        if ((mask & 8) != 0) color = -15322801;
        // Gravity.START aligns text to the leading edge in either text direction.
        return scale.createTextView(text, sizeSp, weight, color, Gravity.START);
    }

    
    /**
     * Stacks a solid base under two radial glows that fade to full transparency. One glow is
     * centred at the top middle and one at the bottom-left corner; later layers draw over earlier
     * ones.
     */
    public final LayerDrawable createGradientBackground() {
        GradientDrawable base = new GradientDrawable();

        GradientDrawable topGlow = new GradientDrawable();
        // A radial gradient's radius is in pixels, so it is multiplied by density.
        topGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        topGlow.setColors(new int[]{
                AppUtils.withAlpha(-13655124, 0.28F),
                AppUtils.withAlpha(-13655124, 0.0F)
        });
        topGlow.setGradientRadius(420F * this.density);
        topGlow.setGradientCenter(0.5F, 0.0F);

        GradientDrawable bottomGlow = new GradientDrawable();
        bottomGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bottomGlow.setColors(new int[]{
                AppUtils.withAlpha(-1531075, 0.16F),
                AppUtils.withAlpha(-1531075, 0.0F)
        });
        bottomGlow.setGradientRadius(380F * this.density);
        bottomGlow.setGradientCenter(0.0F, 1.0F);

        base.setColor(-2068);

        return new LayerDrawable(new GradientDrawable[]{base, topGlow, bottomGlow});
    }

    
    /**
     * Builds a pill-shaped button: a face in color over a darker ledge, an optional white icon
     * (tint -1) and a centred label. Clicks reach onClick through ProviderClickListener with kind 0,
     * and touches go to PressScaleTouchListener.
     */
    public final LinearLayout createButton(String text, int color, Integer iconRes, ValueProvider onClick) {
        GradientDrawable topDrawable = this.createRoundedDrawable(color, 22, null, 0);
        // opaque copy of the colour with each channel darkened to 82%
        int shadowColor = (int) ((color & 0xff) * 0.82F)
                | ((int) ((color >> 16 & 0xff) * 0.82F) << 16 | 0xff000000 | (int) ((color >> 8 & 0xff) * 0.82F) << 8);
        // Each RGB channel is scaled by 0.82 and truncated, so a channel of 200 becomes 164. Alpha
        // is forced to 0xff, so the ledge is opaque even for a translucent color.
        GradientDrawable shadowDrawable = this.createRoundedDrawable(shadowColor, 22, null, 0);
        LayerDrawable layerDrawable = new LayerDrawable(new GradientDrawable[]{shadowDrawable, topDrawable});
        // Insetting the face 5dp from the bottom exposes the darker layer as a 5dp ledge. The
        // bottom padding of 15dp against 10dp on top keeps the content centred on the face.
        layerDrawable.setLayerInset(1, 0, 0, 0, this.dp(5));
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(layerDrawable);
        layout.setMinimumHeight(this.dp(64));
        layout.setPadding(this.dp(16), this.dp(10), this.dp(16), this.dp(15));
        // Full width, with 6dp above and 8dp below.
        layout.setLayoutParams(this.marginParams(6, 8));
        layout.setClickable(true);
        layout.setFocusable(true);
        layout.setContentDescription(text);
        if(iconRes != null) {
            ImageView icon = this.createIcon(iconRes.intValue(), -1, 22);
            // createIcon always attaches LinearLayout.LayoutParams, which is what makes this cast
            // valid.
            ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
            ((LinearLayout.LayoutParams)iconParams).rightMargin = this.dp(10);
            layout.addView(icon);
        }

        View label = this.createTextView(text, 19.0F, 850, -1, Gravity.CENTER);
        // The tag lets other code locate the label with findViewWithTag.
        label.setTag("label");
        layout.addView(label);
        layout.setOnClickListener(new ProviderClickListener(onClick, 0));
        layout.setOnTouchListener(new PressScaleTouchListener());
        return layout;
    }

    // bit 8 of the mask drops the fixed height
    public static LinearLayout createRow(ScreenScale scale, ViewGroup left, ViewGroup right, Integer heightDp, int mask) {
        if ((mask & 8) != 0) heightDp = null;
        LinearLayout layout = new LinearLayout(scale.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Mask 1 zeroes the top margin and leaves 14dp below.
        layout.setLayoutParams(defaultMarginParams(scale, 14, 1));
        // Null height means WRAP_CONTENT. Both children get zero width and weight 1, so they
        // split the row equally, and their 7dp inner margins add up to a 14dp gap.
        int itemHeight = heightDp != null ? scale.dp(heightDp.intValue()) : ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, itemHeight, 1.0F);
        leftParams.rightMargin = scale.dp(7);
        layout.addView(left, leftParams);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, itemHeight, 1.0F);
        rightParams.leftMargin = scale.dp(7);
        layout.addView(right, rightParams);
        return layout;
    }

    public static LinearLayout createDefaultCard(ScreenScale scale) {
        // Uses 18dp padding and a 14dp bottom margin.
        return scale.createCard(18, 14);
    }

    
    /**
     * Builds a vertical white (-1) card with 26dp corners and equal padding on all sides. The top
     * margin is zeroed by mask 1, and the elevation is 4dp.
     */
    public final LinearLayout createCard(int paddingDp, int marginBottomDp) {
        LinearLayout card = new LinearLayout(this.context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(this.createRoundedDrawable(-1, 26, null, 0));
        card.setPadding(this.dp(paddingDp), this.dp(paddingDp), this.dp(paddingDp), this.dp(paddingDp));
        card.setLayoutParams(defaultMarginParams(this, marginBottomDp, 1));
        this.applyElevation(card, 4);
        return card;
    }

    // bit 8 of the mask drops the subtitle
    public static LinearLayout createAlertCard(ScreenScale scale, String title, String subtitle, int mask) {
        if ((mask & 8) != 0) subtitle = null;
        LinearLayout card = new LinearLayout(scale.context);
        card.setOrientation(LinearLayout.VERTICAL);
        // The background alpha is 0.13 × 255, truncated to 33, over a fixed RGB, so the card is
        // only faintly tinted.
        card.setBackground(scale.createRoundedDrawable((int) (AppUtils.clampUnit(0.13F) * 255.0F) << 24 | 0xe05d55, 22, null, 0));
        card.setPadding(scale.dp(14), scale.dp(14), scale.dp(14), scale.dp(14));
        card.setLayoutParams(defaultMarginParams(scale, 12, 1));

        LinearLayout header = new LinearLayout(scale.context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Adds a 46dp badge without the diagonal bar.
        FrameLayout badge = scale.createIconBadge(R.drawable.ic_ht_alert, -2073259, -1, 46, false);
        header.addView(badge);
        // Mask 24 has bit 8 set, so the title takes the default text colour and the passed 0 is
        // ignored.
        TextView titleText = createText(scale, title, 17.0F, 850, 0, 24);
        titleText.setPadding(scale.dp(12), 0, 0, 0);
        // weightParams(0) gives the title all the width left after the badge.
        header.addView(titleText, scale.weightParams(0));
        card.addView(header);

        // A null or blank subtitle adds no second line at all.
        if(subtitle != null && !TextUtilsKt.isBlank(subtitle)) {
            TextView subtitleText = createText(scale, subtitle, 15.0F, 650, -15322801, 16);
            subtitleText.setPadding(0, scale.dp(10), 0, 0);
            card.addView(subtitleText);
        }

        return card;
    }

    
    public final TextView createLogo(float sizeSp) {
        SpannableString spannable = new SpannableString("HeyTako");
        // Colours "Hey" (indices 0–2) and "Tako" (3–6) separately.
        spannable.setSpan(new ForegroundColorSpan(-14727561), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(-13655124), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView logo = createText(this, spannable, sizeSp, 950, 0, 24);
        float density = this.density;
        // The shadow has a 5dp blur and sits 3dp below the text, at alpha 0.22 × 255 = 56.
        logo.setShadowLayer(5.0F * density, 0.0F, density * 3.0F, (int) (AppUtils.clampUnit(0.22F) * 255.0F) << 24 | 0x1f4677);
        logo.setContentDescription("HeyTako");
        return logo;
    }

    /**
     * The colour filter recolours the whole image, and IMPORTANT_FOR_ACCESSIBILITY_NO hides the
     * icon from screen readers. The params are LinearLayout's, so a parent of another type would
     * need new ones.
     */
    public final ImageView createIcon(int iconRes, int tint, int sizeDp) {
        ImageView icon = new ImageView(this.context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tint);
        icon.setLayoutParams(new LinearLayout.LayoutParams(this.dp(sizeDp), this.dp(sizeDp)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    
    /**
     * Lays out itemsList in rows of size equal-weight cells. Each element is cast to View, so
     * every item must be a View.
     */
    public final LinearLayout createGrid(ArrayList itemsList, int size, int spacingDp, Integer rowHeightDp) {
        LinearLayout grid = new LinearLayout(this.context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setLayoutParams(defaultMarginParams(this, 8, 1));
        // size must be positive. Otherwise count / size below would divide by zero; this throws
        // IllegalArgumentException instead.
        if(size <= 0) {
            String message = "size " + size + " must be greater than zero.";
            throw new IllegalArgumentException(message);
        }

        // split the items into rows of "size" cells
        int count = itemsList.size();
        // Capacity is the row count rounded up. For example, 5 items with size 2 give 2 + 1 = 3
        // rows: [0,1], [2,3] and [4].
        ArrayList rows = new ArrayList(count / size + (count % size == 0 ? 0 : 1));
        // start >= 0 ends the loop if start += size ever overflows past Integer.MAX_VALUE.
        for (int start = 0; start >= 0 && start < count; start += size) {
            int rowCount = Math.min(size, count - start);
            ArrayList chunk = new ArrayList(rowCount);
            for (int offset = 0; offset < rowCount; offset++) {
                chunk.add(itemsList.get(offset + start));
            }
            rows.add(chunk);
        }

        int rowTotal = rows.size();
        for (int rowIndex = 0; rowIndex < rowTotal; rowIndex++) {
            List row = (List) rows.get(rowIndex);

            LinearLayout rowLayout = new LinearLayout(this.context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row uses the spacing as its bottom margin, and its top margin is zeroed by mask
            // 1.
            rowLayout.setLayoutParams(defaultMarginParams(this, spacingDp, 1));

            for (int index = 0; index < size; index++) {
                // the last row may be short; its empty cells get spacer views
                View cell = (View) (index >= 0 && index < row.size() ? row.get(index) : null);
                if (cell == null) cell = new View(context);
                // Without rowHeightDp, cells use MATCH_PARENT height.
                int cellHeight = rowHeightDp != null ? dp(rowHeightDp.intValue()) : ViewGroup.LayoutParams.MATCH_PARENT;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, cellHeight, 1f);
                // Outer edges get no margin and inner edges get half the spacing, with the half
                // truncated. With spacingDp 8, each side of a boundary gets 4dp, so neighbours sit
                // 8dp apart; with 9, they still sit 4 + 4.
                params.leftMargin = (index == 0) ? 0 : dp(spacingDp / 2);
                params.rightMargin = (index == size - 1) ? 0 : dp(spacingDp / 2);
                rowLayout.addView(cell, params);
            }
            grid.addView(rowLayout);
        }
        return grid;
    }

    
    /**
     * Builds a rounded tile. Its gradient runs from the colour at 0.9 alpha in the top-left to the
     * full colour in the bottom-right, with a large icon in the bottom-end corner, a title and an
     * optional badge.
     */
    public final FrameLayout createFeatureTile(String title, int iconRes, int color, String badge, ValueProvider onClick) {
        // 0xffffff & color keeps the RGB and drops the original alpha before the new alpha (0.9 ×
        // 255 = 229) is OR-ed in.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{(int) (AppUtils.clampUnit(0.9F) * 255.0F) << 24 | 0xffffff & color, color});
        drawable.setCornerRadius(28.0F * this.density);

        FrameLayout tile = new FrameLayout(this.context);
        tile.setBackground(drawable);
        // Clipping to the background outline trims the icon at the rounded corners; the icon is
        // shifted 8dp right and down.
        tile.setClipToOutline(true);
        tile.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        this.applyElevation(tile, 5);
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setContentDescription(title);

        ImageView icon = new ImageView(this.context);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_END);
        icon.setAdjustViewBounds(true);
        icon.setTranslationX(8.0F * this.density);
        icon.setTranslationY(8.0F * this.density);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The icon is 118dp tall with WRAP_CONTENT width and is anchored bottom-end.
        tile.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(118), Gravity.BOTTOM | Gravity.END));

        LinearLayout content = new LinearLayout(this.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(this.dp(16), this.dp(14), this.dp(16), this.dp(16));

        TextView titleText = createText(this, title, 23.0F, 950, -1, 16);
        // The near-zero blur gives a hard black shadow 2dp below the text, at alpha 0.15 × 255 =
        // 38.
        titleText.setShadowLayer(0.01F, 0.0F, this.density * 2.0F, (int) (AppUtils.clampUnit(0.15F) * 255.0F) << 24);
        titleText.setMaxLines(1);
        // Auto-size shrinks the single-line title from 23sp down to 14sp in 1sp steps so it fits
        // the fixed 34dp height.
        titleText.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, TypedValue.COMPLEX_UNIT_SP);
        content.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(34)));

        // The badge view is always created, with an empty string when badge is null, so a view
        // tagged "badge" always exists. GONE hides it without taking space.
        TextView badgeText = createText(this, badge != null ? badge : "", 14.0F, 850, color, 16);
        badgeText.setTag("badge");
        badgeText.setBackground(this.createRoundedDrawable(-1, 14, null, 0));
        badgeText.setPadding(this.dp(10), this.dp(3), this.dp(10), this.dp(4));
        badgeText.setVisibility(badge != null ? View.VISIBLE : View.GONE);
        // Mask 4 keeps the 6dp top margin and zeroes the bottom one.
        badgeText.setLayoutParams(defaultGravityParams(this, Gravity.START, 0, 4));
        content.addView(badgeText);

        tile.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        tile.setOnClickListener(new ProviderClickListener(onClick, 1));
        tile.setOnTouchListener(new PressScaleTouchListener());
        return tile;
    }

    /**
     * Full-width, wrap-height params with vertical margins only.
     */
    public final LinearLayout.LayoutParams marginParams(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = this.dp(topDp);
        params.bottomMargin = this.dp(bottomDp);
        return params;
    }

    // bit 1 of the mask zeroes the top margin, bit 2 the bottom margin
    public static LinearLayout.LayoutParams defaultMarginParams(ScreenScale scale, int bottomDp, int mask) {
        // Mask 1 gives a top margin of 0 and a bottom of bottomDp. Mask 3 zeroes both, and mask 0
        // gives 8dp on top.
        return scale.marginParams((mask & 1) != 0 ? 0 : 8, (mask & 2) != 0 ? 0 : bottomDp);
    }

    /**
     * Zero width with weight 1 makes the view take the leftover width of a horizontal
     * LinearLayout.
     */
    public final LinearLayout.LayoutParams weightParams(int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        params.leftMargin = this.dp(marginDp);
        params.rightMargin = this.dp(marginDp);
        return params;
    }

    public final LinearLayout.LayoutParams gravityParams(int gravity, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        params.topMargin = this.dp(topDp);
        params.bottomMargin = this.dp(bottomDp);
        return params;
    }

    // bit 2 of the mask zeroes the top margin (else 6dp), bit 4 the bottom margin
    public static LinearLayout.LayoutParams defaultGravityParams(ScreenScale scale, int gravity, int bottomDp, int mask) {
        return scale.gravityParams(gravity, (mask & 2) != 0 ? 0 : 6, (mask & 4) != 0 ? 0 : bottomDp);
    }

    /**
     * Builds a square badge of sizeDp with an oval background. The icon is centred at
     * 46% of the size, truncated before dp, so a 46dp badge gets a 21dp icon.
     */
    public final FrameLayout createIconBadge(int iconRes, int bgColor, int tint, int sizeDp, boolean showFlash) {
        FrameLayout container = new FrameLayout(this.context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(bgColor);
        container.setBackground(background);
        container.setLayoutParams(new LinearLayout.LayoutParams(this.dp(sizeDp), this.dp(sizeDp)));

        ImageView icon = new ImageView(this.context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tint);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        container.addView(icon, new FrameLayout.LayoutParams(this.dp((int)(sizeDp * 0.46F)), this.dp((int)(sizeDp * 0.46F)), Gravity.CENTER));

        // The flash is a 4dp-wide, full-height bar in the tint colour, rotated 45° so it crosses
        // the icon diagonally.
        if(showFlash) {
            View flash = new View(this.context);
            flash.setBackground(this.createRoundedDrawable(tint, 2, null, 0));
            flash.setRotation(45.0F);
            container.addView(flash, new FrameLayout.LayoutParams(this.dp(4), this.dp(sizeDp), Gravity.CENTER));
        }

        return container;
    }
}
