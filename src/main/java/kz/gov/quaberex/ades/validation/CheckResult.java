package kz.gov.quaberex.ades.validation;

/**
 * The outcome of one validation {@link Check}. Immutable.
 */
public final class CheckResult {

    public enum Outcome { PASSED, FAILED, SKIPPED }

    private final Check check;
    private final Outcome outcome;
    private final String message;

    /**
     * @param check   the validation step
     * @param outcome its outcome
     * @param message an explanation; may be {@code null}
     */
    public CheckResult(Check check, Outcome outcome, String message) {
        this.check = check;
        this.outcome = outcome;
        this.message = message;
    }

    /** The validation step. */
    public Check getCheck() { return check; }

    /** Whether the step passed, failed or was not evaluated. */
    public Outcome getOutcome() { return outcome; }

    /** An explanation; may be {@code null}. */
    public String getMessage() { return message; }
}
