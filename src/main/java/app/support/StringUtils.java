/*
 * Joins three strings with one StringBuilder; a null first argument throws, while a null second or
 * third appends "null".
 */
package app.support;

public abstract class StringUtils implements Transform {
    public static String concat3(String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }
}
