/*
 * Immutable pair of displayable text and an UnsignedShortReader style.
 */
package app.support;

public final class Label {
    public final CharSequence text;
    public final UnsignedShortReader style;

    public Label(CharSequence text, UnsignedShortReader style) {
        this.text = text;
        this.style = style;
    }
}
