/*
 * Marker for reflection descriptions of a class.
 */
package app.support;

public interface Reflection {}
