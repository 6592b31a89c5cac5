package app.util;

/**
 * String building helpers: a builder that starts with a prefix, and "builder + a + b" as a String.
 */
public final class StringBuilderFactory {
    private StringBuilderFactory() {
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    public static StringBuilder create(String prefix) {
        return new StringBuilder(prefix);
    }

    public static String buildMessage(StringBuilder sb, Object a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String appendDetails(StringBuilder sb, Object a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String join(StringBuilder sb, Object a, String b) {
        return sb.append(a).append(b).toString();
    }
}
