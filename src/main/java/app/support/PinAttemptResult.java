/*
 * Immutable outcome of a PIN attempt, with value equality, hashing and a readable toString over
 * its four fields.
 */
package app.support;

public final class PinAttemptResult {
   public final boolean ok;
   public final boolean locked;
   public final int retryAfterSec;
   public final int remainingAttempts;

   // Bits 4 and 8 of defaultMask reset retryAfterSec and remainingAttempts to 0.
   public PinAttemptResult(boolean ok, boolean locked, int retryAfterSec, int remainingAttempts, int defaultMask) {
      // ok and locked are always stored as passed. For defaultMask 4 with retryAfterSec 30 and
      // remainingAttempts 2, the object holds 0 and 2; mask 12 zeroes both, and mask 0 keeps both
      // values.
      int retry = (defaultMask & 4) != 0 ? 0 : retryAfterSec;
      int remaining = (defaultMask & 8) != 0 ? 0 : remainingAttempts;
      this.ok = ok;
      this.locked = locked;
      this.retryAfterSec = retry;
      this.remainingAttempts = remaining;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      // Identity short-cuts to true; otherwise the other object must be a PinAttemptResult that
      // matches on all four fields.
      if (this != other) {
         label36: {
            if (other instanceof PinAttemptResult) {
               PinAttemptResult attempt = (PinAttemptResult)other;
               if (this.ok == attempt.ok && this.locked == attempt.locked && this.retryAfterSec == attempt.retryAfterSec && this.remainingAttempts == attempt.remainingAttempts) {
                  result = true;
                  break label36;
               }
            }

            result = false;
         }
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // Uses the same four fields as equals, combined with multiplier 31, so equal results hash
      // alike.
      return ((Boolean.hashCode(this.ok) * 31 + Boolean.hashCode(this.locked)) * 31 + Integer.hashCode(this.retryAfterSec)) * 31 + Integer.hashCode(this.remainingAttempts);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PinAttemptResult(ok=");
      builder.append(this.ok);
      builder.append(", locked=");
      builder.append(this.locked);
      builder.append(", retryAfterSec=");
      builder.append(this.retryAfterSec);
      builder.append(", remainingAttempts=");
      builder.append(this.remainingAttempts);
      builder.append(')');
      return builder.toString();
   }
}
