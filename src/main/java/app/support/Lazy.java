/*
 * A value computed on first use.
 */
package app.support;

public interface Lazy {
    Object getValue();
}
