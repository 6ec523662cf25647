package kz.gov.quaberex.ades.validation;

/**
 * Structured reason attached to a non-{@code VALID} validation outcome.
 */
public enum SubIndication {

    /** Format problem. */
    FORMAT_FAILURE,

    /** No signing certificate found for the signature. */
    NO_SIGNING_CERTIFICATE_FOUND,

    /** Cryptographic verification of the signature value failed. */
    SIG_CRYPTO_FAILURE,

    /** Signing-certificate hash did not match the located certificate. */
    CERT_HASH_MISMATCH,

    /** A timestamp token failed validation. */
    TIMESTAMP_INVALID,

    /** Out of bounds with no proof of existence. */
    OUT_OF_BOUNDS_NO_POE,

    /** Certificate chain could not be completed. */
    CHAIN_INCOMPLETE,

    /** A certificate is revoked. */
    CERT_REVOKED,

    /** A certificate is revoked with no proof of existence. */
    REVOKED_NO_POE,

    /** Revocation data is missing. */
    REVOCATION_DATA_MISSING,

    /** The signing certificate fails its constraints. */
    SIGNING_CERTIFICATE_CONSTRAINTS,

    /** Unsupported feature. */
    UNSUPPORTED
}
