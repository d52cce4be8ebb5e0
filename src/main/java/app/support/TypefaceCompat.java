/*
 * Derives a typeface with the requested style weight from a base typeface, without italics.
 */
package app.support;

import android.graphics.Typeface;

public abstract class TypefaceCompat {

    public static final Typeface derive(final Typeface typeface, final int style) {
        // The false argument turns italics off whatever the base typeface uses.
        return Typeface.create(typeface, style, false);
    }

}
