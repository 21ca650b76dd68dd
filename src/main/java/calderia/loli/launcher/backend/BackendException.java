/*
 * Unchecked backend failure that carries an optional HTTP status code and a flag marking a session
 * the backend has ended.
 */
package calderia.loli.launcher.backend;

public class BackendException extends RuntimeException {
    /**
     * Status value used when no HTTP response code applies.
     */
    public static final int NO_STATUS_CODE = 0;

    private final int statusCode;
    private final boolean endedSession;

    public BackendException(String message) {
        this(message, null, NO_STATUS_CODE, false);
    }

    public BackendException(String message, Throwable cause) {
        this(message, cause, NO_STATUS_CODE, false);
    }

    private BackendException(String message, Throwable cause, int statusCode, boolean endedSession) {
        super(message, cause);
        this.statusCode = statusCode;
        this.endedSession = endedSession;
    }

    public static BackendException ofStatus(String message, int statusCode) {
        return new BackendException(message, null, statusCode, false);
    }

    public static BackendException endedSession(String message) {
        return new BackendException(message, null, NO_STATUS_CODE, true);
    }

    public int statusCode() {
        return statusCode;
    }

    public boolean indicatesEndedSession() {
        // True when built via endedSession or when the status is 401 or 403, e.g.
        // ofStatus(message, 403) counts as an ended session.
        return endedSession || statusCode == 401 || statusCode == 403;
    }
}
