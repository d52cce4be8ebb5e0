/*
 * A one-argument function; every caller goes through apply.
 */
package app.support;

public interface Transform {
    Object apply(Object arg);
}
