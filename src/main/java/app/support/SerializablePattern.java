/*
 * A compiled regular expression that can be held in serializable state.
 */
package app.support;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class SerializablePattern implements Serializable {
    public final Pattern pattern;

    public SerializablePattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
