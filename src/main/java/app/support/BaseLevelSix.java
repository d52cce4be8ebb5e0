/*
 * Empty abstract layer extending BaseLevelFour, adding no members.
 */
package app.support;

public abstract class BaseLevelSix extends BaseLevelFour {}
