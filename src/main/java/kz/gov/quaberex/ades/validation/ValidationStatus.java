package kz.gov.quaberex.ades.validation;

/**
 * High-level verdict for a signature or any aggregate scope. The structured
 * reason — when the verdict is not {@link #VALID} — is carried by
 * {@link SignatureReport#getSubIndication()}.
 */
public enum ValidationStatus {

    /** The signature checks out. */
    VALID,

    /** The signature is invalid. */
    INVALID,

    /** Validation could not reach a definite answer. */
    INDETERMINATE;

    /**
     * Returns the more severe of two statuses, used to roll up per-signature
     * statuses into an aggregate status. Severity order:
     * {@code INVALID} &gt; {@code INDETERMINATE} &gt; {@code VALID}.
     */
    public ValidationStatus worst(ValidationStatus other) {
        // INVALID is tested first so that it dominates whichever side carries it. For example,
        // INDETERMINATE.worst(INVALID) returns INVALID.
        if (this == INVALID || other == INVALID) {
            return INVALID;
        }
        if (this == INDETERMINATE || other == INDETERMINATE) {
            return INDETERMINATE;
        }
        // Reached only when neither side is INVALID or INDETERMINATE, so a null other combined
        // with VALID yields VALID.
        return VALID;
    }
}
