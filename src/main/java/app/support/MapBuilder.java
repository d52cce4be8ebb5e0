/*
 * Helpers for building maps that keep insertion order, with a capacity worked out from the number
 * of entries expected.
 */
package app.support;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilder extends AppUtils {

    /**
     * Sizes the backing table so that expectedSize entries fit without resizing at the 0.75 load
     * factor. Example: 4 gives 4 / 0.75 + 1 = 6.33, truncated to 6. Sizes below 3 just add one, so
     * 2 gives 3. From 2^30 up the result is Integer.MAX_VALUE.
     */
    public static final int initialCapacity(final int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize; // negative sizes are passed through unchanged
        } else if (expectedSize < 3) {
            return expectedSize + 1;
        } else if (expectedSize < 1073741824) {
            return (int) (expectedSize / 0.75f + 1.0f);
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns a new insertion-ordered map holding the given pairs, or the shared empty map when none are given.
     */
    public static Map mapOf(final Pair... pairs) {
        if (pairs.length > 0) {  // build a LinkedHashMap if at least one mapping is given
            final Map map = new LinkedHashMap(initialCapacity(pairs.length));
            // Later pairs with an equal first element overwrite earlier ones, so duplicates keep
            // the last value at the first key's position.
            for (final Pair pair : pairs) {
                map.put(pair.first, pair.second);
            }
            return map;
        } else {
            return java.util.Collections.emptyMap();
        }
    }

}
