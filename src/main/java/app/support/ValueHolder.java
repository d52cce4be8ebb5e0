/*
 * Mutable box for one object of any type, printed through String.valueOf.
 */
package app.support;

import java.io.Serializable;

public final class ValueHolder implements Serializable {
    public Object value;

    @Override
    public final String toString() { return String.valueOf(this.value); }
}
