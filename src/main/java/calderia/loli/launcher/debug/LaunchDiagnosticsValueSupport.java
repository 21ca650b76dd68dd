package calderia.loli.launcher.debug;

final class LaunchDiagnosticsValueSupport {
    private LaunchDiagnosticsValueSupport() {
    }

    /**
     * Keeps only the length and, for values longer than 8 characters, the first 4, so a token
     * can be told apart without being readable: "abcdefghijkl" gives "abcd***(12)".
     */
    static String maskValue(String value) {
        if (value == null) {
            return "<null>";
        }
        if (value.length() <= 8) {
            return "***(" + value.length() + ")";
        }
        return value.substring(0, 4) + "***(" + value.length() + ")";
    }

    /**
     * One line of text for the report: null reads "<null>" and line breaks become spaces.
     */
    static String safe(String value) {
        if (value == null) {
            return "<null>";
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }
}
