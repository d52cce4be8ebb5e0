/*
 * Wraps a Label so that each for-each loop gets a new MatchIterator over the label's text.
 */
package app.support;

import java.util.Iterator;

public final class TokenIterable implements Iterable {
    public final Label source;

    public TokenIterable(Label source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // A new iterator per call lets the same label be scanned more than once from its
        // beginning.
        return new MatchIterator(this.source);
    }
}
