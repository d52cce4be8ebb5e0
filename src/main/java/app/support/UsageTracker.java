/*
 * Screen time of one day: the counted milliseconds, the server's minutes, whether the day came
 * from server time, and the start of the interval that is running (null when counting is paused).
 */
package app.support;

public final class UsageTracker {
    public String day = "";
    public long totalMillis;
    public int serverMinutes;
    public boolean dayTrusted;
    public Long runningSince;

    public UsageTracker() {}

    // A new day starts from 0; a running interval is added and restarted at nowElapsed.
    public void update(long nowElapsed, String day, boolean trusted) {
        if (!day.equals(this.day)) {
            this.day = day;
            totalMillis = 0L;
            serverMinutes = 0;
            if (runningSince != null) runningSince = nowElapsed;
        } else if (runningSince != null) {
            totalMillis += Math.max(0L, nowElapsed - runningSince);
            runningSince = nowElapsed;
        }
        dayTrusted = trusted;
    }
}
