/*
 * Holds three variants of one line, keyed by age group, with equals, hashCode and toString over
 * the three strings.
 */
package app.support;

public final class HtLines {
    public final String little;
    public final String kid;
    public final String teen;

    public HtLines(String little, String kid, String teen) { this.little = little; this.kid = kid; this.teen = teen; }

    public final String lineFor(AgeGroup ageGroup) {
        // Selects by ordinal, so the first three AgeGroup constants map to little, kid and teen in
        // that order, and reordering the enum changes which line is returned. Any other ordinal
        // calls noWhenBranchMatched.
        return switch (ageGroup.ordinal()) {
            case 0 -> this.little;
            case 1 -> this.kid;
            case 2 -> this.teen;
            default -> {
                Failures.noWhenBranchMatched();
                yield null;
            }
        };
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof HtLines) {
                HtLines other = (HtLines) obj;
                if (this.little.equals(other.little) && this.kid.equals(other.kid) && this.teen.equals(other.teen)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.little.hashCode() * 31;
        result = (this.kid.hashCode() + result) * 31;
        return this.teen.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "HTLines(little=" + this.little + ", kid=" + this.kid + ", teen=" + this.teen + ')';
    }
}
