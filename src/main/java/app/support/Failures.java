/*
 * Thrown where a switch over a closed set of values meets a value outside it.
 */
package app.support;

public final class Failures {
    public static void noWhenBranchMatched() {
        throw new AppException();
    }
}
