/*
 * Marker for readers of values out of a data buffer.
 */
package app.support;

public interface ValueReader {}
