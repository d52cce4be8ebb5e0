/*
 * Today's used minutes, the limit that applies today (null for none) and the day.
 */
package app.support;

public final class TodayUsage {
    public final int usedMinutes;
    public final Integer maxMinutes;
    public final String day;

    public TodayUsage(int usedMinutes, Integer maxMinutes, String day) {
        this.usedMinutes = usedMinutes;
        this.maxMinutes = maxMinutes;
        this.day = day;
    }
}
