/*
 * Size hint for building lists from an Iterable.
 */
package app.support;

import java.util.Collection;

public abstract class IterableUtils {
    // The collection's size, or 10 when the Iterable does not know its size.
    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
