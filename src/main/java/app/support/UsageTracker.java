/*
 * Screen time of one day: the counted milliseconds, the server's minutes, whether the day came
 * from server time, and the start of the interval that is running (null when counting is paused).
 */
package app.support;

public final class UsageTracker {
    public String name = "";
    public long totalMillis;
    public int count;
    public boolean hasPriority;
    public Long lastTimestamp;

    public UsageTracker() {}

    // A new day starts from 0; a running interval is added and restarted at nowElapsed.
    public void update(long nowElapsed, String day, boolean trusted) {
        if (!day.equals(name)) {
            name = day;
            totalMillis = 0L;
            count = 0;
            if (lastTimestamp != null) lastTimestamp = nowElapsed;
        } else if (lastTimestamp != null) {
            totalMillis += Math.max(0L, nowElapsed - lastTimestamp);
            lastTimestamp = nowElapsed;
        }
        hasPriority = trusted;
    }
}
