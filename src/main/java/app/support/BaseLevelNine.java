/*
 * Empty abstract layer extending BaseLevelSeven, adding no members.
 */
package app.support;

public abstract class BaseLevelNine extends BaseLevelSeven {}
