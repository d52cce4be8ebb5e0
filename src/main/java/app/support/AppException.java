/*
 * Unchecked exception that carries an optional message and adds no state of its own.
 */
package app.support;

public final class AppException extends RuntimeException {
    public AppException() {
        super();
    }

    public AppException(final String message) {
        super(message);
    }
}
