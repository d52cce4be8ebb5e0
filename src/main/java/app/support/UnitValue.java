/*
 * Singleton whose toString mirrors Kotlin's Unit; use UNIT.
 */
package app.support;

public final class UnitValue {
    public static final UnitValue UNIT = new UnitValue();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
