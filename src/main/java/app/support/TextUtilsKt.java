/*
 * Static string helpers that search, replace, split, trim and parse text, with no shared state.
 * Searching is centralised in indexOf: replace, split and contains all call it. indexOf either
 * hands off to String.indexOf or scans candidate positions itself, checking each one with
 * regionMatches or regionMatchesImpl. The two trim methods share one loop shape: they walk start
 * forward, then walk end backward, and cut once at the end.
 */
package app.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class TextUtilsKt extends UiBase {
   /**
    * Compares length characters of text from index 0 against other from otherOffset. The guard
    * returns false when the offset is negative or either region would run past its sequence. With
    * ignoreCase, two characters also match when their upper-case forms agree, or when the
    * lower-case forms of those upper-case forms agree.
    */
   public static final boolean regionMatchesImpl(CharSequence text, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
      if (otherOffset >= 0 && text.length() - length >= 0 && otherOffset <= other.length() - length) {
         for(int index = 0; index < length; ++index) {
            char thisChar = text.charAt(index);
            char otherChar = other.charAt(otherOffset + index);
            if (thisChar != otherChar) {
               if (!ignoreCase) {
                  return false;
               }

               char thisUpper = Character.toUpperCase(thisChar);
               char otherUpper = Character.toUpperCase(otherChar);
               if (thisUpper != otherUpper && Character.toLowerCase(thisUpper) != Character.toLowerCase(otherUpper)) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static String removePrefix(String text, String prefix) {
      String result = text;
      // Without the prefix the original string is returned unchanged; with it, for example
      // removePrefix("v2", "v") gives "2".
      if (TextUtilsKt.startsWith(text, prefix)) {
         result = text.substring(prefix.length());
      }

      return result;
   }

   public static String replace(String text, String oldValue, String newValue) {
      // Replaces every occurrence from left to right. For replace("a-b-c", "-", "+"): index 1, so
      // "a+" is appended and start becomes 2; the next hit is 3, so "b+" is appended and start
      // becomes 4; there are no more hits, so the tail "c" is appended, giving "a+b+c". Text with
      // no occurrence is returned without copying.
      int index = indexOf(text, oldValue, 0, false);
      if (index < 0) {
         return text;
      } else {
         int oldLength = oldValue.length();
         // An empty search value still has to move forward by one character.
         int searchStep = oldLength;
         if (oldLength < 1) {
            searchStep = 1;
         }

         int remainingLength = text.length() - oldLength;
         // A negative sum means the int capacity overflowed, and this is reported as
         // OutOfMemoryError before anything is allocated.
         if (newValue.length() + remainingLength < 0) {
            throw new OutOfMemoryError();
         } else {
            StringBuilder builder = new StringBuilder(remainingLength + newValue.length());
            int start = 0;

            do {
               builder = builder.append(text, start, index).append(newValue);
               // start moves past the matched text so that the match is never copied into the
               // result.
               start = index + oldLength;
               // With an empty oldValue a match can sit at text.length(); stopping there keeps the
               // search from going beyond the end.
               if (index >= text.length()) {
                  break;
               }
               index = indexOf(text, oldValue, index + searchStep, false);
            } while (index > 0);

            return builder.append(text, start, text.length()).toString();
         }
      }
   }

   /**
    * A single non-empty delimiter takes a direct indexOf loop; several delimiters, or one empty
    * delimiter, go through the token ranges further down.
    */
   public static List split(CharSequence text, String[] delimiters) {
      if (delimiters.length == 1) {
         String delimiter = delimiters[0];
         boolean isEmpty;
         if (delimiter.length() != 0) {
            isEmpty = false;
         } else {
            isEmpty = true;
         }

         if (!isEmpty) {
            int index = indexOf(text, delimiter, 0, false);
            if (index == -1) {
               // When the delimiter is not found, the whole text is the only element.
               return AppUtils.singletonList(text.toString());
            }

            ArrayList result = new ArrayList(10);
            int start = 0;

            while(true) {
               // Adjacent delimiters yield empty strings, so "a,,b" split on "," gives ["a", "",
               // "b"]; a trailing delimiter adds a final empty piece.
               result.add(text.subSequence(start, index).toString());
               start = delimiter.length() + index;
               index = indexOf(text, delimiter, start, false);
               if (index == -1) {
                  result.add(text.subSequence(start, text.length()).toString());
                  return result;
               }
            }
         }
      }

      List delimiterList = Arrays.asList(delimiters);
      TokenIterable ranges = new TokenIterable(new Label(text, new UnsignedShortReader(delimiterList)));
      // The initial capacity comes from IterableUtils.collectionSizeOrDefault over the ranges.
      ArrayList parts = new ArrayList(IterableUtils.collectionSizeOrDefault(ranges));
      Iterator iterator = ranges.iterator();

      while(true) {
         MatchIterator tokenIterator = (MatchIterator)iterator;
         if (!tokenIterator.hasNext()) {
            return parts;
         }

         IntRange range = (IntRange)tokenIterator.next();
         // Range ends are inclusive, hence last + 1 as the exclusive end for subSequence.
         parts.add(text.subSequence(range.first, range.last + 1).toString());
      }
   }

   public static boolean startsWith(String text, String prefix) {
      return text.startsWith(prefix);
   }

   /**
    * Parses a base-10 int with an optional leading + or -. It returns null for empty text, a lone
    * sign, any non-digit, or a value outside int. Digits build a negative total so that
    * Integer.MIN_VALUE fits: "-12" runs 0*10-1 = -1, then -10-2 = -12, and is returned as is,
    * while "12" gives -(-12) = 12.
    */
   public static Integer toIntOrNull(String text) {
      int length = text.length();
      if (length == 0) {
         return null;
      } else {
         int result = 0;
         char firstChar = text.charAt(0);
         // Digits are accumulated as a negative number, bounded by this limit.
         int limit = -Integer.MAX_VALUE;
         int start;
         boolean isNegative;
         // Any first character below '0' must be a sign, and a sign with nothing after it is
         // rejected.
         if (firstChar < '0') {
            start = 1;
            if (length == 1) {
               return null;
            }

            if (firstChar != '+') {
               if (firstChar != '-') {
                  return null;
               }

               limit = Integer.MIN_VALUE;
               isNegative = true;
            } else {
               isNegative = false;
            }
         } else {
            isNegative = false;
            start = 0;
         }

         // -Int.MAX_VALUE / 36, narrowed to limit / 10 once exceeded.
         int limitBeforeMultiply = -59652323;

         for(int index = start; index < length; index++) {
            // Character.digit accepts any Unicode decimal digit, not only ASCII 0-9.
            int digit = Character.digit((int)text.charAt(index), 10);
            if (digit < 0) {
               return null;
            }

            // The first time result passes the coarse bound, the bound is replaced by limit / 10
            // and tested again; if the bound was already narrowed, the value cannot fit.
            if (result < limitBeforeMultiply) {
               if (limitBeforeMultiply != -59652323) {
                  return null;
               }

               limitBeforeMultiply = limit / 10;
               if (result < limitBeforeMultiply) {
                  return null;
               }
            }

            int multiplied = result * 10;
            // Requires multiplied - digit not to fall below limit, so the subtraction below cannot
            // overflow.
            if (multiplied < limit + digit) {
               return null;
            }

            result = multiplied - digit;
         }

         if (isNegative) {
            return result;
         } else {
            return -result;
         }
      }
   }

   /**
    * Strips leading and trailing characters that Character.isWhitespace or isSpaceChar accepts,
    * and returns a subSequence rather than a String. For "  ab " the loop ends with start 2 and
    * end 3, giving "ab"; all-blank input lets start pass end and yields an empty sequence.
    */
   public static CharSequence trim(String text) {
      int end = text.length() - 1;
      int start = 0;
      boolean startFound = false;

      while(start <= end) {
         char current = text.charAt(!startFound ? start : end);
         boolean match;
         if (!Character.isWhitespace(current) && !Character.isSpaceChar(current)) {
            match = false;
         } else {
            match = true;
         }

         if (!startFound) {
            if (!match) {
               startFound = true;
               // The next pass re-reads at end, because startFound now selects the back of the
               // string.
               continue;
            }

            ++start;
            continue;
         }

         if (!match) {
            break;
         }

         --end;
      }

      return text.subSequence(start, end + 1);
   }

   /**
    * Same two-ended scan as trim, but a character matches only if it equals one of chars, found by
    * linear search; with no chars, nothing is trimmed.
    */
   public static String trimChars(String text, char... chars) {
      int end = text.length() - 1;
      int start = 0;
      boolean startFound = false;

      while(start <= end) {
         char current = text.charAt(!startFound ? start : end);
         int charCount = chars.length;

         int matchIndex = 0;
         while(true) {
            if (matchIndex >= charCount) {
               matchIndex = -1;
               break;
            }

            if (current == chars[matchIndex]) {
               break;
            }

            ++matchIndex;
         }

         boolean match;
         if (matchIndex >= 0) {
            match = true;
         } else {
            match = false;
         }

         if (!startFound) {
            if (!match) {
               startFound = true;
               continue;
            }

            ++start;
            continue;
         }

         if (!match) {
            break;
         }

         --end;
      }

      return text.subSequence(start, end + 1).toString();
   }

   public static boolean contains(String text, String other) {
      boolean result;
      if (indexOf(text, other, 0, false) >= 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Returns the first index at or after startIndex where needle occurs, or -1 if there is none. A
    * negative startIndex is treated as 0. The manual scan runs up to and including text.length(),
    * so an empty needle matches at the end.
    */
   public static final int indexOf(CharSequence text, String needle, int startIndex, boolean ignoreCase) {
      if (!ignoreCase && text instanceof String) {
         return ((String)text).indexOf(needle, startIndex);
      } else {
         int length = text.length();
         int index = startIndex < 0 ? 0 : startIndex;
         int textLength = text.length();
         // Both bounds equal text.length() here, so the upper end is always text.length().
         IntRange indices = new IntRange(index, length > textLength ? textLength : length, 1);
         boolean isString = text instanceof String;
         int last = indices.last;
         if (isString) {
            if (index <= last) {
               String haystack = (String)text;

               while(true) {
                  int needleLength = needle.length();
                  boolean matches;
                  if (!ignoreCase) {
                     matches = needle.regionMatches(0, haystack, index, needleLength);
                  } else {
                     matches = needle.regionMatches(ignoreCase, 0, haystack, index, needleLength);
                  }

                  if (matches) {
                     return index;
                  }

                  if (index == last) {
                     return -1;
                  }

                  ++index;
               }
            }
         } else if (index <= last) {
            // needle is compared from its start against text at index, and regionMatchesImpl
            // rejects positions where needle would overrun text.
            while(!regionMatchesImpl(needle, text, index, needle.length(), ignoreCase)) {
               if (index == last) {
                  return -1;
               }

               ++index;
            }

            return index;
         }

         return -1;
      }
   }

   /**
    * Empty text counts as blank; any character that fails both whitespace checks makes the text
    * not blank.
    */
   public static boolean isBlank(CharSequence text) {
      for(int index = 0; index < text.length(); ++index) {
         char current = text.charAt(index);
         if (!Character.isWhitespace(current) && !Character.isSpaceChar(current)) {
            return false;
         }
      }

      return true;
   }
}
