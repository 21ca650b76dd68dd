package calderia.loli.ui.launcher.callbacks;

/** Converts launcher exceptions into short user-facing summaries. */
@FunctionalInterface
public interface ExceptionSummaryProvider {
    /** Summarizes the exception for display. */
    String summarizeException(Exception exception);
}
