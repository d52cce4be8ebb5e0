/*
 * Mutable counters: reset, under the lock, bumps version and zeroes position and offset while
 * keeping total.
 */
package app.support;

public final class Counter {
   public volatile long version;
   public int position;
   public long offset;
   public long total;

   public final synchronized void reset() {
      ++this.version;
      this.position = 0;
      this.offset = 0L;
   }
}
