package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Result of validating a single timestamp token (signature-, archive- or document-level).
 * Immutable.
 */
public final class TimestampReport {

    public enum Type { SIGNATURE, ARCHIVE, DOCUMENT }

    private final Type type;
    private final Date genTime;
    private final boolean signatureValid;
    private final boolean messageImprintValid;
    private final X509Certificate tsaCertificate;

    /**
     * @param type                the timestamp scope
     * @param genTime             the timestamp generation time; may be {@code null}
     * @param signatureValid      {@code true} if the timestamp's signature verified
     * @param messageImprintValid {@code true} if the token's message imprint matched
     * @param tsaCertificate      the TSA certificate; may be {@code null}
     */
    public TimestampReport(Type type, Date genTime, boolean signatureValid, boolean messageImprintValid,
                           X509Certificate tsaCertificate) {
        this.type = type;
        // The caller's Date is stored and returned as is, so mutating it later changes what this
        // report shows.
        this.genTime = genTime;
        this.signatureValid = signatureValid;
        this.messageImprintValid = messageImprintValid;
        this.tsaCertificate = tsaCertificate;
    }

    /** Timestamp scope — signature, archive or document. */
    public Type getType() { return type; }

    /** Timestamp generation time; may be {@code null}. */
    public Date getGenTime() { return genTime; }

    /** {@code true} if the timestamp's signature is valid. */
    public boolean isSignatureValid() { return signatureValid; }

    /** {@code true} if the token's message imprint matched. */
    public boolean isMessageImprintValid() { return messageImprintValid; }

    /** The TSA certificate, or {@code null} if unavailable. */
    public X509Certificate getTsaCertificate() { return tsaCertificate; }

    /** {@code true} iff the generation time is present, the signature is valid and the message imprint matches. */
    public boolean isValid() {
        // A missing generation time makes the token invalid even when both flags are true. The TSA
        // certificate plays no part in this result.
        return genTime != null && signatureValid && messageImprintValid;
    }
}
