/*
 * Immutable value pairing a StatusLevel with a text label, compared by both fields.
 */
package app.support;

public final class HTState {
	public final StatusLevel level;
	public final String label;

	public HTState(final StatusLevel level, final String label) {
		this.level = level;
		this.label = label;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) return true;
		if (!(other instanceof HTState)) return false;
		final HTState that = (HTState) other;
		// The level is compared by identity and the label by equals, so a null label makes equals
		// and hashCode throw.
		return this.level == that.level && this.label.equals(that.label);
	}

	@Override
	public int hashCode() {
		// Example: a level hash of 2 and a label hash of 5 give 2 * 31 + 5 = 67.
		return this.level.hashCode() * 31 + this.label.hashCode();
	}

	@Override
	public String toString() {
		return "HTState(level=" + this.level + ", label=" + this.label + ')';
	}
}
