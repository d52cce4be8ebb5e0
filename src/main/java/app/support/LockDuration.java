/*
 * Three lock-duration choices, with no behaviour or data attached to them.
 */
package app.support;

public enum LockDuration {
   ONE_HOUR,
   END_OF_DAY,
   NO_END;
}
