/*
 * Supplies mood-dependent text, using the AgeGroup ordinal to choose among three options. An
 * ordinal outside 0–2 calls Failures.noWhenBranchMatched and yields null.
 */
package app.support;

import java.util.List;

public final class TakoPhrases {
    public final AgeGroup mood;

    public TakoPhrases(AgeGroup mood) {
        this.mood = mood;
    }

    /**
     * Ordinal 0 returns key1, 1 returns key2 and 2 returns key3, so a caller passes one variant
     * per group.
     */
    public final String pick(String key1, String key2, String key3) {
        int ordinal = this.mood.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    return key3;
                }
                Failures.noWhenBranchMatched();
                return null;
            } else {
                return key2;
            }
        } else {
            return key1;
        }
    }

    /**
     * Returns a fixed list of Polish greeting lines for the current mood: three for ordinal 0,
     * four for 1 and three for 2.
     */
    public final List unobfuscatedGetJsonAdapter() {
        switch (this.mood.ordinal()) {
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
