/*
 * Exception that blocks a launch and keeps the SecurityViolation records behind it. Its message
 * lists at most three summaries.
 */
package calderia.loli.minecraft.security;

import java.util.List;
import java.util.stream.Collectors;

import calderia.loli.utils.exceptions.LaunchException;

public final class LaunchSecurityException extends LaunchException {
    private final List<SecurityViolation> violations;

    /**
     * The message-and-cause form carries no violations, so violations() returns an empty list.
     */
    public LaunchSecurityException(String message, Throwable cause) {
        super(message, cause);
        this.violations = List.of();
    }

    public LaunchSecurityException(List<SecurityViolation> violations) {
        super(formatMessage(violations));
        // A null list becomes empty, and List.copyOf gives an unmodifiable copy that later changes
        // to the caller's list do not affect.
        this.violations = violations == null ? List.of() : List.copyOf(violations);
    }

    public List<SecurityViolation> violations() {
        return violations;
    }

    private static String formatMessage(List<SecurityViolation> violations) {
        if (violations == null || violations.isEmpty()) {
            return "Anti-cheat blocked launch.";
        }
        String details = violations.stream()
                .limit(3)
                .map(SecurityViolation::summary)
                .collect(Collectors.joining("; "));
        // For example, five violations show three summaries joined by "; " followed by "; +2
        // more". Three or fewer add no suffix.
        int hidden = Math.max(0, violations.size() - 3);
        if (hidden > 0) {
            details += "; +" + hidden + " more";
        }
        return "Anti-cheat blocked launch: " + details;
    }
}
