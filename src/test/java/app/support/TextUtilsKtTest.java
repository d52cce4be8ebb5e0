/*
 * TextUtilsKt: the splitting, number parsing and replacing that the DNS rules and schedules use,
 * and the IntRange progressions under them.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * Checks the text helpers against exact outputs. split keeps empty pieces at both ends and, with
 * several delimiters, cuts on the first listed one that matches at a position. toIntOrNull accepts
 * only a whole in-range signed integer, and replace works left to right without overlap. A
 * descending IntRange is also checked.
 */
public class TextUtilsKtTest {

    @Test
    public void splitOnOneDelimiter() {
        // Consecutive and trailing delimiters yield empty strings; no piece is dropped.
        assertEquals(Arrays.asList("a", "", "b", ""), TextUtilsKt.split("a,,b,", new String[]{","}));
        assertEquals(Arrays.asList("abc"), TextUtilsKt.split("abc", new String[]{";"}));
        // An empty delimiter cuts between every character.
        assertEquals(Arrays.asList("", "a", "b", ""), TextUtilsKt.split("ab", new String[]{""}));
        // A builder is not a String, so the split takes the regionMatches scan.
        assertEquals(Arrays.asList("7", "05"), TextUtilsKt.split(new StringBuilder("7:05"), new String[]{":"}));
    }

    @Test
    public void splitOnSeveralDelimiters() {
        assertEquals(Arrays.asList("a", "b", "", "c"), TextUtilsKt.split("a,b;,c", new String[]{",", ";"}));
        assertEquals(Arrays.asList("", "x", ""), TextUtilsKt.split(";x,", new String[]{",", ";"}));
        // At one position the earlier delimiter in the list wins over a longer later one.
        assertEquals(Arrays.asList("a", "", "b"), TextUtilsKt.split("a--b", new String[]{"-", "--"}));
        // With the longer delimiter listed first, "--" is one cut and no empty piece appears.
        assertEquals(Arrays.asList("a", "b"), TextUtilsKt.split("a--b", new String[]{"--", "-"}));
        assertEquals(Arrays.asList("a", "b", "c"), TextUtilsKt.split(new StringBuilder("a-b+c"), new String[]{"+", "-"}));
    }

    @Test
    public void descendingRangeIsNotEmpty() {
        // Runs 10, 7, 4, 1: with a negative step, a first value above the last still gives
        // elements.
        IntRange down = new IntRange(10, 1, -3);
        assertFalse(down.isEmpty());
        assertNotEquals(IntRange.EMPTY, down);
    }

    @Test
    public void toIntOrNullEdges() {
        assertEquals(Integer.valueOf(2147483647), TextUtilsKt.toIntOrNull("2147483647"));
        assertEquals(Integer.valueOf(-2147483648), TextUtilsKt.toIntOrNull("-2147483648"));
        // One past either Int bound, or a longer number, gives null instead of wrapping.
        assertNull(TextUtilsKt.toIntOrNull("2147483648"));
        assertNull(TextUtilsKt.toIntOrNull("-2147483649"));
        assertNull(TextUtilsKt.toIntOrNull("99999999999"));
        assertEquals(Integer.valueOf(7), TextUtilsKt.toIntOrNull("+7"));
        assertEquals(Integer.valueOf(7), TextUtilsKt.toIntOrNull("007"));
        assertEquals(Integer.valueOf(0), TextUtilsKt.toIntOrNull("-0"));
        // A non-ASCII decimal digit is read as its digit value.
        assertEquals(Integer.valueOf(3), TextUtilsKt.toIntOrNull("\u0663"));
        for (String bad : new String[]{"", "+", "-", " 1", "1 ", "1a", "*5", "1.5"}) {
            assertNull(bad, TextUtilsKt.toIntOrNull(bad));
        }
    }

    @Test
    public void replace() {
        assertEquals("a+b+c", TextUtilsKt.replace("a-b-c", "-", "+"));
        assertEquals("x", TextUtilsKt.replace("--x", "-", ""));
        // Matches do not overlap: after the first "aa" only one "a" is left, giving "ba".
        assertEquals("ba", TextUtilsKt.replace("aaa", "aa", "b"));
        // An empty target matches at every boundary, both ends included.
        assertEquals("-a-b-", TextUtilsKt.replace("ab", "", "-"));
        String untouched = "abc";
        // With no match the same instance comes back, not a copy.
        assertSame(untouched, TextUtilsKt.replace(untouched, "z", "y"));
    }
}
