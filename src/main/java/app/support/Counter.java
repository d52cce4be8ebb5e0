/*
 * Mutable counters: reset, under the lock, bumps version and zeroes failureCount and pausedUntil
 * while keeping networkHandle.
 */
package app.support;

public final class Counter {
   public volatile long version;
   public int failureCount;
   public long pausedUntil;
   public long networkHandle;

   public final synchronized void reset() {
      ++this.version;
      this.failureCount = 0;
      this.pausedUntil = 0L;
   }
}
