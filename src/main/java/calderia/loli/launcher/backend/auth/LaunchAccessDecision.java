/*
 * Pairs an access state with a reason, and the compact constructor rejects any pair outside a
 * fixed table, so every decision is consistent. Factories build the valid pairs.
 */
package calderia.loli.launcher.backend.auth;

import java.util.Objects;

/**
 * Result of checking whether a cached account is allowed to enter the launch
 * flow.
 *
 * @param state access state
 * @param reason detailed reason behind {@code state}
 */
public record LaunchAccessDecision(State state, Reason reason) {
    public enum State {
        SIGNED_OUT,
        REFRESH_REQUIRED,
        ALLOWED,
        DENIED
    }

    public enum Reason {
        NONE,
        SIGN_IN_REQUIRED,
        ACCESS_VERIFICATION_REQUIRED,
        ACCOUNT_BLOCKED,
        REQUIRED_ROLE_MISSING,
        JOIN_DISABLED,
        ACCOUNT_INACTIVE
    }

    /**
     * Nulls throw NullPointerException; SIGNED_OUT needs SIGN_IN_REQUIRED, REFRESH_REQUIRED needs
     * ACCESS_VERIFICATION_REQUIRED, ALLOWED needs NONE, and DENIED takes one of the four denial
     * reasons. For example, ALLOWED with ACCOUNT_BLOCKED throws IllegalArgumentException.
     */
    public LaunchAccessDecision {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(reason, "reason");
        boolean valid = switch (state) {
            case SIGNED_OUT -> reason == Reason.SIGN_IN_REQUIRED;
            case REFRESH_REQUIRED -> reason == Reason.ACCESS_VERIFICATION_REQUIRED;
            case ALLOWED -> reason == Reason.NONE;
            case DENIED -> reason == Reason.ACCOUNT_BLOCKED
                    || reason == Reason.REQUIRED_ROLE_MISSING
                    || reason == Reason.JOIN_DISABLED
                    || reason == Reason.ACCOUNT_INACTIVE;
        };
        if (!valid) {
            throw new IllegalArgumentException(
                    "Access state " + state + " cannot use reason " + reason + "."
            );
        }
    }

    public static LaunchAccessDecision signedOut() {
        return new LaunchAccessDecision(
                State.SIGNED_OUT,
                Reason.SIGN_IN_REQUIRED
        );
    }

    public static LaunchAccessDecision refreshRequired() {
        return new LaunchAccessDecision(
                State.REFRESH_REQUIRED,
                Reason.ACCESS_VERIFICATION_REQUIRED
        );
    }

    public static LaunchAccessDecision allowed() {
        return new LaunchAccessDecision(
                State.ALLOWED,
                Reason.NONE
        );
    }

    /**
     * denied(NONE) or denied(SIGN_IN_REQUIRED) throws through the constructor check.
     */
    public static LaunchAccessDecision denied(Reason reason) {
        return new LaunchAccessDecision(
                State.DENIED,
                reason
        );
    }

    public boolean isAllowed() {
        return state == State.ALLOWED;
    }

    public boolean canVerifyRemotely() {
        // True for REFRESH_REQUIRED, ALLOWED and DENIED.
        return state != State.SIGNED_OUT;
    }
}
