/*
 * Empty root of the UI support layers.
 */
package app.support;

public abstract class SupportBase {}
