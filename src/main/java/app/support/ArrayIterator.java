/*
 * Read-only iterator over an object array that walks index from 0 up to length.
 */
package app.support;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator implements Iterator {
    public final Object[] array;
    public int index;

    public ArrayIterator(Object[] array) { this.array = array; }

    @Override
    public final boolean hasNext() {
        return this.index < this.array.length;
    }

    @Override
    public final Object next() {
        try {
            // The index is already advanced when the access fails, so it is stepped back to stay
            // at length. The error is rethrown as the NoSuchElementException that the Iterator
            // contract expects.
            return this.array[this.index++];
        } catch (ArrayIndexOutOfBoundsException e) {
            this.index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
