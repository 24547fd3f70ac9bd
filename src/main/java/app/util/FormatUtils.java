package app.util;

public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * builder's text followed by template formatted with args.
     */
    public static String appendFormatted(String template, Object[] args, StringBuilder builder) {
        return builder.append(String.format(template, args)).toString();
    }
}
