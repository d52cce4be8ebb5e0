/*
 * Shared factory instance; FunctionReference only checks that it exists.
 */
package app.support;

public final class ReflectionFactory {
    public static final ReflectionFactory INSTANCE = new ReflectionFactory();
}
