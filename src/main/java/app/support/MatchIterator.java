/*
 * Splits a Label's text into IntRange pieces separated by any of the delimiter strings in the
 * label's style data, producing them lazily one at a time. The first call to hasNext or next runs
 * advance, which searches from the cursor, stores the range before the match and moves start and
 * cursor past the delimiter. When no delimiter remains, the rest of the text becomes the last
 * range and the cursor is set to -1, so the following advance ends the iteration.
 */
package app.support;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the ranges of a text that lie between occurrences of its delimiters.
 */
public final class MatchIterator implements Iterator {
    /**
     * Holds the range prepared by advance until next hands it out and clears it.
     */
    public IntRange current;
    public final Label source;
    // -1: next range not computed yet, 0: no more ranges, 1: next range ready
    public int state;
    /**
     * Start is where the next piece begins, and cursor is where the next delimiter search begins;
     * after an empty delimiter the cursor is one past start.
     */
    public int start;
    public int cursor;

    public MatchIterator(final Label label) {
        this.source = label;
        this.state = -1;
        final CharSequence input = label.text;
        final int cursorBase = AppUtils.clampInt(0, 0, input.length());
        this.start = cursorBase;
        this.cursor = cursorBase;
    }

    /**
     * Searches for the next delimiter from the cursor and stores the range that precedes it,
     * or the rest of the text when no delimiter is left.
     */
    public final void advance() {
        final CharSequence input = this.source.text;
        final int currentCursor = this.cursor;
        Pair pair = null;

        if (currentCursor < 0) {
            this.state = 0;
            this.current = null;
            return;
        }
        // Reached only after an empty delimiter matched at the end of the text, which puts the
        // cursor at length + 1. The last range runs from start, which equals length, to length - 1
        // and so is empty.
        if (currentCursor > input.length()) {
            final int start = this.start;
            this.current = new IntRange(start, input.length() - 1, 1);
            this.cursor = -1;
        } else {
            final List delimiters = (List) this.source.delimiters.data;
            int index = currentCursor;
            Pair found;
            search:
            {
                // One delimiter uses a direct search; several are checked at every index, in list
                // order.
                if (delimiters.size() == 1) {
                    final int size = delimiters.size();
                    if (size == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    final String delim = (String) delimiters.get(0);
                    final int delimIndex = TextUtilsKt.indexOf(input, delim, index, false);
                    found = delimIndex >= 0 ? new Pair(delimIndex, delim) : null;
                } else {
                    if (index < 0) {
                        index = 0;
                    }
                    // Each position from the cursor through indices.last is tried, and at each one
                    // the first delimiter in list order that matches wins, so an earlier list
                    // entry beats a longer later one at the same position.
                    final IntRange indices = new IntRange(index, input.length(), 1);
                    final int last = indices.last;
                    if (input instanceof String) {
                        if (index <= last) {
                            while (true) {
                                String foundString = null;
                                for (final Object candidate : delimiters) {
                                    final String s = (String) candidate;
                                    // Example with text "a,b" and delimiters "," and ";": index 0
                                    // matches neither, and index 1 matches ",", giving found = (1,
                                    // ","). At index 3, the text length, regionMatches is false
                                    // for any non-empty delimiter, so only an empty one can match
                                    // at the end.
                                    if (s.regionMatches(0, (String) input, index, s.length())) {
                                        foundString = s;
                                        break;
                                    }
                                }
                                if (foundString != null) {
                                    found = new Pair(index, foundString);
                                    break search;
                                }
                                if (index == last) {
                                    break;
                                }
                                index++;
                            }
                        }
                        found = null;
                    } else {
                        // Non-String character sequences take the same scan but compare through
                        // regionMatchesImpl, with the last argument set to false.
                        if (index <= last) {
                            while (true) {
                                String foundString = null;
                                for (final Object candidate : delimiters) {
                                    final String s = (String) candidate;
                                    if (TextUtilsKt.regionMatchesImpl(s, input, index, s.length(), false)) {
                                        foundString = s;
                                        break;
                                    }
                                }
                                if (foundString != null) {
                                    found = new Pair(index, foundString);
                                    break search;
                                }
                                if (index == last) {
                                    break;
                                }
                                index++;
                            }
                        }
                        found = null;
                    }
                }
            }
            if (found != null) {
                // The match is reduced to its position and the delimiter's length, which is all
                // the range logic needs.
                pair = new Pair(found.first, ((String) found.second).length());
            }

            // Continuing "a,b" after the comma: start and cursor are 2, no delimiter is found at 2
            // or 3, so the final range is 2..2, covering "b", and the cursor becomes -1.
            if (pair == null) {
                final int start = this.start;
                this.current = new IntRange(start, input.length() - 1, 1);
                this.cursor = -1;
            } else {
                final int matchStart = ((Number) pair.first).intValue();
                final int matchLength = ((Number) pair.second).intValue();
                // For "a,b" the first range is rangeUntil(0, 1), ending where the comma begins.
                // Start then moves to 2, just past the comma.
                this.current = AppUtils.rangeUntil(this.start, matchStart);
                this.start = matchStart + matchLength;
                // an empty delimiter must still move the cursor forward
                this.cursor = this.start + (matchLength == 0 ? 1 : 0);
            }
        }
        // Reached from both data paths; an exhausted cursor has already set state 0 and returned.
        this.state = 1;
    }

    @Override
    public final boolean hasNext() {
        // hasNext only computes a range once, so repeated calls before next do not skip pieces.
        if (this.state == -1)
            this.advance();

        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1)
            this.advance();
        // Calling next after the last range throws instead of returning null.
        if (this.state == 0)
            throw new NoSuchElementException();
        final IntRange result = this.current;

        this.current = null;

        // Resetting to -1 makes the next hasNext or next call search again from the cursor.
        this.state = -1;

        return result;
    }

    @Override public final void remove() { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
}
