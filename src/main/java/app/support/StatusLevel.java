/*
 * Four status levels, each carrying a fixed packed int color value.
 */
package app.support;

public enum StatusLevel {
    OK(-13655124), WARN(-1531075), PROBLEM(-2073259), IDLE(-10586480);
    public final int color;
    StatusLevel(int color) { this.color = color; }
}
