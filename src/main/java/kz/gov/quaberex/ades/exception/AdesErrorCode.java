package kz.gov.quaberex.ades.exception;

/**
 * The failure category carried by an {@link AdesException}.
 */
public enum AdesErrorCode {

    /** A caller-supplied parameter is missing or unusable. */
    INVALID_PARAMETER,

    /** The requested operation is not supported for this format. */
    UNSUPPORTED_OPERATION,

    /** An algorithm, OID or URI is unknown, or the provider does not offer it. */
    UNKNOWN_ALGORITHM,

    /** A document could not be read or written. */
    IO_ERROR,

    /** A key store could not be loaded, read, changed or saved. */
    KEYSTORE_ERROR,

    /** The input does not have the expected structure. */
    FORMAT_FAILURE,

    /** A CMS structure could not be processed. */
    CMS_FAILED,

    /** An XML document or signature could not be processed. */
    XML_FAILED,

    /** Creating or extending a signature failed. */
    SIGNING_FAILED,

    /** Validation could not be carried out. */
    VALIDATION_FAILED,

    /** A time-stamp could not be obtained, parsed or embedded. */
    TIMESTAMP_FAILED,

    /** No path to a trust anchor could be built. */
    CHAIN_BUILD_FAILED,

    /** A CRL could not be downloaded or parsed. */
    CRL_FAILED,

    /** An OCSP request failed, or its response was not acceptable. */
    OCSP_FAILED,

    /** No revocation data covers a certificate at the required time. */
    REVOCATION_DATA_MISSING
}
