package kz.gov.quaberex.ades.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregated outcome of validating an entire document.
 * <p>
 * Immutable — the signature-report list is defensively copied and wrapped in an
 * unmodifiable view. The document is {@code VALID} iff <em>every</em> contained
 * {@link SignatureReport} is {@code VALID}; an empty report is vacuously
 * {@code VALID}.
 */
public final class ValidationReport {

    private final List<SignatureReport> signatureReports;

    /**
     * @param signatureReports the per-signature reports; defensively copied
     */
    public ValidationReport(List<SignatureReport> signatureReports) {
        // Copying detaches the report from the caller's list. Passing a null list throws
        // NullPointerException from the ArrayList constructor.
        this.signatureReports = Collections.unmodifiableList(
                new ArrayList<>(signatureReports));
    }

    /** @return the unmodifiable per-signature reports */
    public List<SignatureReport> getSignatureReports() {
        return signatureReports;
    }

    /**
     * Aggregate status: {@code INVALID} if any signature is invalid,
     * {@code INDETERMINATE} if any is indeterminate, otherwise {@code VALID}
     * (an empty report is considered {@code VALID}).
     *
     * @return the aggregated {@link ValidationStatus}
     */
    public ValidationStatus getStatus() {
        // Starting from VALID is what makes an empty report VALID.
        ValidationStatus aggregate = ValidationStatus.VALID;
        for (SignatureReport report : signatureReports) {
            // Since worst is order-independent, the result does not depend on signature order.
            aggregate = aggregate.worst(report.getStatus());
        }
        return aggregate;
    }

    /** @return {@code true} iff every signature is {@link ValidationStatus#VALID} (vacuously true when empty) */
    public boolean isAllValid() {
        // The status is recomputed on every call rather than cached.
        return getStatus() == ValidationStatus.VALID;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ValidationReport[")
                .append(getStatus()).append(']');
        for (SignatureReport report : signatureReports) {
            sb.append("\n  ").append(report);
        }
        return sb.toString();
    }
}
