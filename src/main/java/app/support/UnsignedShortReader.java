/*
 * Reads a big-endian unsigned 16-bit value from the wrapped byte array at the Integer offset
 * passed to apply. For example, bytes 01 02 give 258, and an offset past length minus 2 throws.
 */
package app.support;

public final class UnsignedShortReader implements Transform, ValueReader {
    public final Object data;

    public UnsignedShortReader(Object data) {
        this.data = data;
    }

    @Override
    public Object apply(Object i) {
        byte[] bytes = (byte[]) data;
        int offset = (Integer) i;
        return (bytes[offset] & 255) << 8 |
               (bytes[offset + 1] & 255);
    }
}
