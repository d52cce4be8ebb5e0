/*
 * Supplies one value on demand through get, returned as an untyped Object that callers cast.
 */
package app.support;

public interface ValueProvider {
    Object get();
}
