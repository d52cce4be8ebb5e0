/*
 * Supplies age-group-dependent text, using the AgeGroup ordinal to choose among three options. An
 * ordinal outside 0–2 calls Failures.noWhenBranchMatched and yields null.
 */
package app.support;

import java.util.List;

public final class TakoPhrases {
    public final AgeGroup ageGroup;

    public TakoPhrases(AgeGroup ageGroup) {
        this.ageGroup = ageGroup;
    }

    /**
     * Ordinal 0 returns little, 1 returns kid and 2 returns teen, so a caller passes one variant
     * per group.
     */
    public final String pick(String little, String kid, String teen) {
        int ordinal = this.ageGroup.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    return teen;
                }
                Failures.noWhenBranchMatched();
                return null;
            } else {
                return kid;
            }
        } else {
            return little;
        }
    }

    /**
     * Returns a fixed list of Polish greeting lines for the age group: three for ordinal 0,
     * four for 1 and three for 2.
     */
    public final List greetings() {
        switch (this.ageGroup.ordinal()) {
            case 0:
                return java.util.Arrays.asList(new String[]{
                        "Hau! To ja, Tako!",
                        "Pobawimy się razem?",
                        "Jak fajnie, że jesteś!"
                });
            case 1:
                return java.util.Arrays.asList(new String[]{
                        "Siema! Tu Tako w pelerynie.",
                        "Link jest sus? Pytamy rodzica.",
                        "Robimy dziś misję w Akademii?",
                        "Klasa, że wpadasz!"
                });
            case 2:
                return java.util.Arrays.asList(new String[]{
                        "Siema. Wszystko gra.",
                        "Ty decydujesz. Ja ogarniam tło.",
                        "Dobry vibe dziś. Co tam?"
                });
            default:
                Failures.noWhenBranchMatched();
                return null;
        }
    }
}
