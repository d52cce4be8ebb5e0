/*
 * Shared small helpers, and the two cached values that time handling reads: the schedule zone and
 * the server time anchor.
 */
package app.support;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public abstract class AppUtils {
    // The schedule zone; null until one is read or saved.
    public static TimeZone cachedTimeZone;
    // Server time from the last policy sync; null until the server answered once.
    public static TimeAnchor serverTimeAnchor;

    public static boolean equalsNullSafe(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clampUnit(float fraction) {
        return Math.max(0.0F, Math.min(1.0F, fraction));
    }

    // The range start .. end - 1, empty when end <= start.
    public static IntRange rangeUntil(int start, int end) {
        return new IntRange(start, end - 1, 1);
    }

    // Closes closeable; a failure to close is added to cause as suppressed when there is one.
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) {
                throw new AppException(String.valueOf(closeFailure));
            }
            try {
                if (ThrowableCompat.addSuppressed != null) {
                    ThrowableCompat.addSuppressed.invoke(cause, closeFailure);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    // color with its alpha replaced by fraction (0..1) of full opacity.
    public static int withAlpha(int color, float fraction) {
        return (int) (clampUnit(fraction) * 255.0F) << 24 | (color & 0xffffff);
    }
}
