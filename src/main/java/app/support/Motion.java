/*
 * Immutable set of animation parameters, with value equality, hashing and toString over all four
 * fields.
 */
package app.support;

public final class Motion {
   public final float breath;
   public final float swayDeg;
   public final float hop;
   public final long periodMs;

   public Motion(float breath, float swayDeg, float hop, long periodMs) {
      this.breath = breath;
      this.swayDeg = swayDeg;
      this.hop = hop;
      this.periodMs = periodMs;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (this == other) {
         result = true;
      } else if (!(other instanceof Motion)) {
         result = false;
      } else {
         // Float.compare rather than == makes NaN equal to itself and tells 0.0f apart from -0.0f,
         // matching how Float.hashCode treats those values.
         if (Float.compare(this.breath, ((Motion)other).breath) != 0) {
            return false;
         }

         if (Float.compare(this.swayDeg, ((Motion)other).swayDeg) != 0) {
            return false;
         }

         if (Float.compare(this.hop, ((Motion)other).hop) != 0) {
            return false;
         }

         if (this.periodMs != ((Motion)other).periodMs) {
            return false;
         }

         result = true;
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // Hashes the same four fields that equals compares, multiplying by 31 at each step, so equal
      // motions hash alike.
      return ((Float.hashCode(this.breath) * 31 + Float.hashCode(this.swayDeg)) * 31 + Float.hashCode(this.hop)) * 31 + Long.hashCode(this.periodMs);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Motion(breath=");
      builder.append(this.breath);
      builder.append(", swayDeg=");
      builder.append(this.swayDeg);
      builder.append(", hop=");
      builder.append(this.hop);
      builder.append(", periodMs=");
      builder.append(this.periodMs);
      builder.append(')');
      return builder.toString();
   }
}
