package kz.gov.quaberex.ades.cert;

/**
 * The status a revocation token reports for one specific certificate.
 */
public enum RevocationStatus
{
    /**
     * The token states the certificate is not revoked.
     */
    GOOD,

    /**
     * The token lists the certificate as revoked.
     */
    REVOKED,

    /**
     * The token makes no definite statement about the certificate.
     */
    UNKNOWN
}
