/*
 * Empty abstract layer extending BaseLevelTwo, adding no members.
 */
package app.support;

public abstract class BaseLevelFive extends BaseLevelTwo {}
