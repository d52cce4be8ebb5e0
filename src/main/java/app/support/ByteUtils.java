/*
 * Joins bytes into text, as in an IPv4 address written with dots.
 */
package app.support;

public final class ByteUtils {
    // Each byte as a signed decimal, separated by separator; the other two arguments (prefix and
    // the default-argument mask) are kept for the callers' form and left at their defaults.
    public static String join(byte[] bytes, CharSequence separator, CharSequence prefix, int defaults) {
        StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(bytes[i]);
        }
        return sb.toString();
    }
}
