/*
 * Pairs a server wall-clock time with the elapsedRealtime reading taken at sync.
 */
package app.support;

public final class TimeAnchor {
    public final long serverMillis;
    public final long elapsedAtSync;

    public TimeAnchor(long serverMillis, long elapsedAtSync) {
        this.serverMillis = serverMillis;
        this.elapsedAtSync = elapsedAtSync;
    }
}
