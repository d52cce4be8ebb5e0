/*
 * The colours that the parent home paints its rows with.
 */
package app.support;

public final class ThemePalette {
    public final int title;
    public final int muted;

    public ThemePalette(int title, int muted) {
        this.title = title;
        this.muted = muted;
    }
}
