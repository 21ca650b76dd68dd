/*
 * Immutable record of one rejected launch input. summary() formats it as "[category] target:
 * message" and shows "unknown" for a null or blank target.
 */
package calderia.loli.minecraft.security;

public record SecurityViolation(String category, String target, String message) {
    public String summary() {
        String safeTarget = target == null || target.isBlank() ? "unknown" : target;
        return "[" + category + "] " + safeTarget + ": " + message;
    }
}
