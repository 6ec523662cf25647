package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kz.gov.quaberex.ades.parameters.SignatureLevel;

/**
 * Validation result for a single signature.
 * <p>
 * Either {@code status == VALID} or {@code subIndication} carries the structured
 * reason for INVALID / INDETERMINATE. {@link #getChecks()} exposes the per-step
 * outcome list.
 * <p>
 * Immutable. Instances are created via the nested {@link Builder}.
 */
public final class SignatureReport {

    private final ValidationStatus status;
    private final SubIndication subIndication;
    private final String message;

    private final X509Certificate signerCertificate;
    private final List<X509Certificate> certificateChain;

    private final Date bestSignatureTime;
    private final boolean poeByTimestamp;

    /** Claimed signing time. Advisory only. */
    private final Date claimedSigningTime;

    private final List<TimestampReport> timestampReports;
    private final List<CheckResult> checks;
    private final List<RevocationInfo> revocationInfos;

    private final SignatureLevel detectedLevel;
    private final boolean documentTimestamp;

    private SignatureReport(Builder builder) {
        this.status = builder.status;
        this.subIndication = builder.subIndication;
        this.message = builder.message;
        this.signerCertificate = builder.signerCertificate;
        // The chain is copied and wrapped, so changing the builder's list after build() does not
        // affect this report. A null chain stays null rather than becoming empty.
        this.certificateChain = builder.certificateChain == null
                ? null
                : Collections.unmodifiableList(new ArrayList<X509Certificate>(builder.certificateChain));
        this.bestSignatureTime = builder.bestSignatureTime;
        this.poeByTimestamp = builder.poeByTimestamp;
        this.claimedSigningTime = builder.claimedSigningTime;
        // This is copied for the same reason. The builder's list is never null, so this view is at
        // least empty.
        this.timestampReports = Collections.unmodifiableList(
                new ArrayList<TimestampReport>(builder.timestampReports));
        // Recorded entries come first in insertion order, followed by SKIPPED fillers in Check
        // declaration order. Duplicates are kept, so a check recorded as both PASSED and FAILED
        // appears twice.
        this.checks = Collections.unmodifiableList(completeChecks(builder.checks));
        this.revocationInfos = Collections.unmodifiableList(
                new ArrayList<RevocationInfo>(builder.revocationInfos));
        this.detectedLevel = builder.detectedLevel;
        this.documentTimestamp = builder.documentTimestamp;
    }

    /**
     * Returns the recorded checks, followed by a {@code SKIPPED} entry for every {@link Check}
     * that was not recorded, so consumers always see every check.
     */
    private static List<CheckResult> completeChecks(List<CheckResult> recorded) {
        // This copy keeps later builder calls from changing a report that has already been built.
        List<CheckResult> result = new ArrayList<CheckResult>(recorded);
        // The scan is linear per check, which costs Check.values().length × recorded.size()
        // comparisons; both are small.
        for (Check check : Check.values()) {
            boolean present = false;
            for (CheckResult r : recorded) {
                if (r.getCheck() == check) {
                    present = true;
                    break;
                }
            }
            // Any recorded outcome for a check, FAILED included, suppresses its SKIPPED filler.
            if (!present) {
                result.add(new CheckResult(check, CheckResult.Outcome.SKIPPED, "not evaluated"));
            }
        }
        return result;
    }

    /** Starts building a {@code SignatureReport}. */
    public static Builder builder() {
        return new Builder();
    }

    /** Verdict for this signature. */
    public ValidationStatus getStatus() { return status; }

    /** Structured reason for INVALID / INDETERMINATE; {@code null} when marked {@code VALID}. */
    public SubIndication getSubIndication() { return subIndication; }

    /** Human-readable explanation; may be {@code null}. */
    public String getMessage() { return message; }

    /** Certificate that made the signature; may be {@code null}. */
    public X509Certificate getSignerCertificate() { return signerCertificate; }

    /** Certificate chain of the signer, or {@code null} if none was set. */
    public List<X509Certificate> getCertificateChain() { return certificateChain; }

    /** Time to use as proof of existence; may be {@code null}. */
    public Date getBestSignatureTime() { return bestSignatureTime; }

    /** {@code true} if {@link #getBestSignatureTime()} is backed by a timestamp. */
    public boolean isPoeByTimestamp() { return poeByTimestamp; }

    /** Claimed signing time. Advisory only. */
    public Date getClaimedSigningTime() { return claimedSigningTime; }

    /** Timestamp tokens found for this signature; empty if none. */
    public List<TimestampReport> getTimestampReports() { return timestampReports; }

    /**
     * Per-step outcomes ({@link CheckResult.Outcome#PASSED PASSED},
     * {@link CheckResult.Outcome#FAILED FAILED}, {@link CheckResult.Outcome#SKIPPED SKIPPED}) for this
     * signature. Any {@link Check} that was not recorded appears as {@code SKIPPED}.
     */
    public List<CheckResult> getChecks() { return checks; }

    /** Revocation data collected for this signature. */
    public List<RevocationInfo> getRevocationInfos() { return revocationInfos; }

    /** The detected signature level. */
    public SignatureLevel getDetectedLevel() { return detectedLevel; }

    /** {@code true} if this entry is a document timestamp rather than a signature. */
    public boolean isDocumentTimestamp() { return documentTimestamp; }

    @Override
    public String toString() {
        // String.valueOf writes "null" instead of throwing if status is null.
        StringBuilder sb = new StringBuilder(String.valueOf(status));
        if (subIndication != null) {
            sb.append('/').append(subIndication);
        }
        if (signerCertificate != null) {
            sb.append(' ').append(signerCertificate.getSubjectX500Principal());
        }
        if (message != null) {
            sb.append(" — ").append(message);
        }
        return sb.toString();
    }

    public static final class Builder {
        /**
         * A builder that never calls valid(), invalid() or indeterminate() builds an INDETERMINATE
         * report, not a VALID one.
         */
        private ValidationStatus status = ValidationStatus.INDETERMINATE;
        private SubIndication subIndication;
        private String message;
        private X509Certificate signerCertificate;
        private List<X509Certificate> certificateChain;
        private Date bestSignatureTime;
        private boolean poeByTimestamp;
        private Date claimedSigningTime;
        private final List<TimestampReport> timestampReports = new ArrayList<TimestampReport>();
        private final List<CheckResult> checks = new ArrayList<CheckResult>();
        private final List<RevocationInfo> revocationInfos = new ArrayList<RevocationInfo>();

        /**
         * Level B is reported unless detectedLevel(...) overrides it.
         */
        private SignatureLevel detectedLevel = SignatureLevel.B;
        private boolean documentTimestamp;

        /** Marks the signature as valid and clears any prior sub-indication. */
        public Builder valid() {
            this.status = ValidationStatus.VALID;
            // Only the sub-indication is cleared. The message and any FAILED entries from earlier
            // invalid()/indeterminate() calls remain.
            this.subIndication = null;
            return this;
        }

        /**
         * Marks the signature as invalid with the given reason; also records the failing {@link Check}.
         *
         * @param subIndication the structured reason
         * @param message       a human-readable explanation
         */
        public Builder invalid(SubIndication subIndication, String message) {
            this.status = ValidationStatus.INVALID;
            this.subIndication = subIndication;
            this.message = message;
            // Every call appends another FAILED entry. The status, sub-indication and message come
            // from the last call only.
            recordFailure(subIndication, message);
            return this;
        }

        /** Marks the signature as indeterminate with the given reason; also records the failing {@link Check}. */
        public Builder indeterminate(SubIndication subIndication, String message) {
            this.status = ValidationStatus.INDETERMINATE;
            this.subIndication = subIndication;
            this.message = message;
            recordFailure(subIndication, message);
            return this;
        }

        /** Records the {@link Check} that corresponds to a failure sub-indication. No-op if it has no owning check. */
        private void recordFailure(SubIndication subIndication, String message) {
            Check check = Check.forSubIndication(subIndication);
            // When a sub-indication has no owning check, the verdict still changes but getChecks()
            // gains no FAILED entry, so that check may show as SKIPPED.
            if (check != null) {
                this.checks.add(new CheckResult(check, CheckResult.Outcome.FAILED, message));
            }
        }

        /** Sets the signer certificate. */
        public Builder signerCertificate(X509Certificate certificate) {
            this.signerCertificate = certificate;
            return this;
        }

        /** Sets the certificate chain. */
        public Builder certificateChain(List<X509Certificate> chain) {
            // The list is held by reference until build() copies it.
            this.certificateChain = chain;
            return this;
        }

        /**
         * Sets the best signature time and whether it is backed by a timestamp.
         *
         * @param time           the time to use as proof of existence
         * @param poeByTimestamp {@code true} if {@code time} comes from a timestamp
         */
        public Builder bestSignatureTime(Date time, boolean poeByTimestamp) {
            this.bestSignatureTime = time;
            this.poeByTimestamp = poeByTimestamp;
            return this;
        }

        /** Sets the claimed signing time; advisory only. */
        public Builder claimedSigningTime(Date time) {
            this.claimedSigningTime = time;
            return this;
        }

        /** Adds a timestamp report. */
        public Builder addTimestampReport(TimestampReport report) {
            this.timestampReports.add(report);
            return this;
        }

        /** Records a passing validation {@link Check}. Failing checks are captured by {@link #invalid} / {@link #indeterminate}. */
        public Builder passed(Check check) {
            // No de-duplication happens here: calling passed twice for one check yields two PASSED
            // entries.
            this.checks.add(new CheckResult(check, CheckResult.Outcome.PASSED, null));
            return this;
        }

        /** Adds a revocation artefact. */
        public Builder addRevocationInfo(RevocationInfo info) {
            this.revocationInfos.add(info);
            return this;
        }

        /** Sets the detected signature level (defaults to {@link SignatureLevel#B}). */
        public Builder detectedLevel(SignatureLevel level) {
            this.detectedLevel = level;
            return this;
        }

        /** Flags the entry as a document timestamp. */
        public Builder documentTimestamp(boolean documentTimestamp) {
            this.documentTimestamp = documentTimestamp;
            return this;
        }

        /** @return an immutable {@code SignatureReport} built from the accumulated fields. */
        public SignatureReport build() {
            return new SignatureReport(this);
        }
    }
}
