/*
 * Serializable immutable pair of two nullable objects, with equality and hash based on both
 * elements.
 */
package app.support;

import java.io.Serializable;

public final class Pair implements Serializable {
	public final Object first;
	public final Object second;

	public Pair(final Object first, final Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) return true;
		if (!(other instanceof Pair)) return false;
		final Pair pair = (Pair) other;
		if (!equalsNullSafe(this.first, pair.first)) return false;
		if (!equalsNullSafe(this.second, pair.second)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Null elements hash as 0. Example: element hashes 2 and 3 give 2 * 31 + 3 = 65.
		final Object firstValue  = this.first;
		final int    firstHash   = firstValue == null ? 0 : firstValue.hashCode();
		final int    result      = firstHash * 31;
		final Object secondValue = this.second;
		final int    secondHash  = secondValue != null ? secondValue.hashCode() : 0;
		return result + secondHash;
	}

	@Override
	public String toString() {
		return "(" + this.first + ", " + this.second + ')';
	}

	/**
	 * Two nulls count as equal, and a non-null value uses its own equals.
	 */
	private static boolean equalsNullSafe(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
