/*
 * Empty abstract layer extending BaseLevelOne, adding no members.
 */
package app.support;

public abstract class BaseLevelTwo extends BaseLevelOne {}
