/*
 * Immutable integer progression from first to last by a non-zero step. last is adjusted at
 * construction so that iteration ends exactly on it. iterator() hands the three values to
 * IntRangeIterator, and equality and hashing use only first and last.
 */
package app.support;

import java.util.Iterator;

public final class IntRange implements Iterable {
   /**
    * first is greater than last, so isEmpty is true, and every empty range compares equal to this
    * one.
    */
   public static final IntRange EMPTY = new IntRange(1, 0, 1);
   public final int first;
   public final int last;
   public final int step;

   public IntRange(int first, int last, int step) {
      if (step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if (step == Integer.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.first = first;
         // Align the last element so that it is reachable from first by whole steps.
         if (step > 0) {
            if (first < last) {
               // For first 0, last 10, step 3: lastRemainder is 1, the first remainder is 0 and
               // difference is 1, so last becomes 9 and the elements are 0, 3, 6, 9.
               int lastMod = last % step;
               int lastRemainder = lastMod < 0 ? lastMod + step : lastMod;
               int firstMod = first % step;
               int difference = (lastRemainder - (firstMod < 0 ? firstMod + step : firstMod)) % step;
               last -= difference < 0 ? difference + step : difference;
            }
         } else {
            if (step >= 0) {
               throw new IllegalArgumentException("Step is zero.");
            }

            if (first > last) {
               // For first 10, last 0, step -3: positiveStep is 3, the remainders are 1 and 0 and
               // difference is 1, so last becomes 1, giving 10, 7, 4, 1.
               int positiveStep = -step;
               int firstMod = first % positiveStep;
               int firstRemainder = firstMod < 0 ? firstMod + positiveStep : firstMod;
               int lastMod = last % positiveStep;
               int difference = (firstRemainder - (lastMod < 0 ? lastMod + positiveStep : lastMod)) % positiveStep;
               last += difference < 0 ? difference + positiveStep : difference;
            }
         }

         this.last = last;
         this.step = step;
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof IntRange) {
         // Two empty ranges are equal whatever their bounds, and step is never compared.
         if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
            IntRange range = (IntRange)other;
            if (this.first != range.first || this.last != range.last) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      int result;
      if (this.isEmpty()) {
         // A fixed hash for empty ranges keeps hashCode consistent with equals, which treats all
         // of them as equal.
         result = -1;
      } else {
         result = this.first * 31 + this.last;
      }

      return result;
   }

   public final boolean isEmpty() {
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public final Iterator iterator() {
      return new IntRangeIterator(this.first, this.last, this.step);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.first);
      builder.append("..");
      builder.append(this.last);
      return builder.toString();
   }
}
