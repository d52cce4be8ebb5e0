/*
 * Steps an int from first to last by step, with active tracking whether any element remains. An
 * empty range starts inactive, so hasNext is false at once.
 */
package app.support;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
   public final int last;
   public int next;
   public final int step;
   public boolean active;

   public IntRangeIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean hasElements = false;
      if (step > 0 ? first <= last : first >= last) {
         hasElements = true;
      }

      this.active = hasElements;
      this.next = !hasElements ? last : first;
   }

   @Override
   public final Object next() {
      return this.nextInt();
   }

   @Override
   public final boolean hasNext() {
      return this.active;
   }

   /**
    * Reaching last clears active instead of stepping, so last is returned exactly once and a
    * further call throws. This relies on last being reachable from first by whole steps.
    */
   public final int nextInt() {
      int current = this.next;
      if (current != this.last) {
         this.next = current + this.step;
      } else {
         if (!this.active) {
            throw new NoSuchElementException();
         }

         this.active = false;
      }

      return current;
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
