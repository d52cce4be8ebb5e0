/*
 * Empty abstract layer that only passes AppUtils down to its subclasses.
 */
package app.support;

public abstract class BaseLevelOne extends AppUtils {}
