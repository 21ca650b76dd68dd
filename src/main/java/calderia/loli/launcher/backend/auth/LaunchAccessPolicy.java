/*
 * Decides launch access from cached account properties without a network call. Missing management
 * data or token means signed out; explicit denials come next; anything not exactly ACTIVE with
 * true/false flags asks for a refresh.
 */
package calderia.loli.launcher.backend.auth;

import calderia.loli.minecraft.auth.Account;

/**
 * Evaluates cached launcher-account properties before the account is trusted to
 * enter the launch flow. Only an explicitly active backend state with exact
 * boolean authorization fields can proceed.
 */
public final class LaunchAccessPolicy {
    private LaunchAccessPolicy() {
    }

    public static LaunchAccessDecision evaluate(Account account) {
        if (account == null || !BackendAccountProperties.isLauncherManaged(account)) {
            return LaunchAccessDecision.signedOut();
        }

        if (BackendAccountProperties.accountProperty(account, "webToken").isBlank()) {
            return LaunchAccessDecision.signedOut();
        }

        String status = BackendAccountProperties.accountProperty(account, "status");
        String hasRequiredRole = BackendAccountProperties.accountProperty(account, "discordHasRequiredRole");
        String canJoin = BackendAccountProperties.accountProperty(account, "canJoin");
        // Denials are checked before the refresh test, so a BANNED account is denied even when its
        // boolean fields are missing.
        if ("BANNED".equalsIgnoreCase(status)) {
            return LaunchAccessDecision.denied(LaunchAccessDecision.Reason.ACCOUNT_BLOCKED);
        }
        if ("false".equalsIgnoreCase(hasRequiredRole)) {
            return LaunchAccessDecision.denied(LaunchAccessDecision.Reason.REQUIRED_ROLE_MISSING);
        }
        if ("false".equalsIgnoreCase(canJoin)) {
            return LaunchAccessDecision.denied(LaunchAccessDecision.Reason.JOIN_DISABLED);
        }
        // Any other non-blank status, such as "SUSPENDED", counts as inactive.
        if (!status.isBlank() && !"ACTIVE".equalsIgnoreCase(status)) {
            return LaunchAccessDecision.denied(LaunchAccessDecision.Reason.ACCOUNT_INACTIVE);
        }
        // A blank status or a flag that is not exactly true or false, such as canJoin "yes",
        // requires a refresh; status "active" with both flags "TRUE" is allowed because
        // comparisons ignore case.
        if (status.isBlank() || !isBoolean(hasRequiredRole) || !isBoolean(canJoin)) {
            return LaunchAccessDecision.refreshRequired();
        }
        return LaunchAccessDecision.allowed();
    }

    private static boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }
}
