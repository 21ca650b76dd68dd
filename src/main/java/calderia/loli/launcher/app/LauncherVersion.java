package calderia.loli.launcher.app;

/**
 * Lenient comparison of dotted version strings such as "1.2.10" or "v1.3-beta".
 */
public final class LauncherVersion {
    private LauncherVersion() {
    }

    /**
     * Compares part by part as numbers. A leading "v" is ignored, each part counts by its leading
     * digits (none is 0, so "dev" is 0), missing parts are 0, and null is "". So "1.10" > "1.9",
     * "1.2" == "1.2.0" and "1.2.0-SNAPSHOT" == "1.2.0". Returns <0, 0 or >0.
     */
    public static int compareCompatible(String left, String right) {
        String[] leftParts = parts(left);
        String[] rightParts = parts(right);
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int result = Long.compare(number(leftParts, i), number(rightParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] parts(String version) {
        String value = version == null ? "" : version.trim();
        if (value.startsWith("v") || value.startsWith("V")) {
            value = value.substring(1);
        }
        return value.split("\\.");
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0L;
        }
        String part = parts[index].trim();
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
