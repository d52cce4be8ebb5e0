/*
 * Empty abstract layer that only passes IterableUtils down to its subclasses.
 */
package app.support;

public abstract class BaseLevelThree extends IterableUtils {}
