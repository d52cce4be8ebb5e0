/*
 * Reflection value keyed only by a Java Class, so two keys over the same class are equal and hash
 * alike.
 */
package app.support;

public final class ClassKey implements Reflection {

    public final Class type;

    public ClassKey(final Class type) {
        this.type = type;
    }

    @Override
    public final boolean equals(final Object other) {
        // Wrapping the same class twice gives equal keys, which makes instances usable as map keys
        // or set members.
        return other instanceof ClassKey && this.type.equals(((ClassKey) other).type);
    }

    @Override
    public final int hashCode() {
        return this.type.hashCode();
    }

    @Override
    public final String toString() {
        return this.type + " (Kotlin reflection is not available)";
    }
}
