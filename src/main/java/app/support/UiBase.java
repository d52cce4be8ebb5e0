/*
 * Declares an abstract subtype of SupportBase that adds no members.
 */
package app.support;

public abstract class UiBase extends SupportBase {}
