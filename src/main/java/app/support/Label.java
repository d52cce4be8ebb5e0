/*
 * Immutable pair of a text and the delimiters to split it at, wrapped in an UnsignedShortReader.
 */
package app.support;

public final class Label {
    public final CharSequence text;
    public final UnsignedShortReader delimiters;

    public Label(CharSequence text, UnsignedShortReader delimiters) {
        this.text = text;
        this.delimiters = delimiters;
    }
}
