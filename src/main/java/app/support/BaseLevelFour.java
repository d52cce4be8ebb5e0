/*
 * Empty abstract layer extending BaseLevelThree, adding no members.
 */
package app.support;

public abstract class BaseLevelFour extends BaseLevelThree {}
