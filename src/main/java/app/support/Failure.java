/*
 * Holds the throwable of a computation that failed, in place of its value.
 */
package app.support;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
