package kz.gov.quaberex.ades.validation;

import java.util.Arrays;
import java.util.List;

/**
 * The steps of signature validation, in the order they run. Each failure
 * {@link SubIndication} belongs to at most one step.
 */
public enum Check {

    /** The signature structure could be read. */
    FORMAT(SubIndication.FORMAT_FAILURE),

    /** The signature value verifies with the signer's key. */
    CRYPTOGRAPHIC_SIGNATURE(SubIndication.SIG_CRYPTO_FAILURE),

    /** The signer certificate is present and matches the signed reference to it. */
    SIGNING_CERTIFICATE(SubIndication.NO_SIGNING_CERTIFICATE_FOUND, SubIndication.CERT_HASH_MISMATCH),

    /** The signer certificate meets the configured certificate constraints. */
    CERTIFICATE_CONSTRAINTS(SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS),

    /** Every time-stamp verifies and its authority validates. */
    TIMESTAMP(SubIndication.TIMESTAMP_INVALID),

    /** The signer certificate is valid at the best signature time. */
    CERTIFICATE_VALIDITY(SubIndication.OUT_OF_BOUNDS_NO_POE),

    /** A path to a trust anchor is built. */
    CERTIFICATE_CHAIN(SubIndication.CHAIN_INCOMPLETE),

    /** No certificate of the chain is revoked at the best signature time. */
    REVOCATION(SubIndication.CERT_REVOKED, SubIndication.REVOKED_NO_POE, SubIndication.REVOCATION_DATA_MISSING);

    private final List<SubIndication> subIndications;

    Check(SubIndication... subIndications) {
        this.subIndications = Arrays.asList(subIndications);
    }

    /**
     * @return the step a failure sub-indication belongs to, or {@code null} when it belongs to
     *         none (e.g. {@link SubIndication#UNSUPPORTED} or {@code null})
     */
    public static Check forSubIndication(SubIndication subIndication) {
        for (Check check : values()) {
            if (check.subIndications.contains(subIndication)) {
                return check;
            }
        }
        return null;
    }
}
