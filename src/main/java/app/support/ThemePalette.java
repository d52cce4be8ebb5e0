/*
 * The colours that the parent home paints its rows with.
 */
package app.support;

public final class ThemePalette {
}
