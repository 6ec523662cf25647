package kz.gov.quaberex.ades.cert;

import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.ades.exception.AdesException;

/**
 * A parsed revocation-status answer — the common abstraction over {@link CrlToken} and {@link OcspToken}.
 */
public abstract class RevocationToken
{
    /**
     * Tolerance below the referential time within which a token's production date still counts as covering it,
     * absorbing small clock skew.
     */
    private static final long CLOCK_SKEW_MILLIS = 1000L;

    /**
     * @return the time the revocation information was produced; may be {@code null}
     */
    public abstract Date getProductionDate();

    /**
     * @return the latest time the revocation information claims it is fresh; may be {@code null} when unspecified
     */
    public abstract Date getNextUpdate();

    /**
     * Whether this token provides a status for the given certificate.
     *
     * @param certificate
     *            the certificate the token must cover
     *
     * @return {@code true} when the token is applicable to {@code certificate}
     */
    public abstract boolean isApplicableTo(X509Certificate certificate);

    /**
     * @param certificate
     *            the certificate to read the status for
     *
     * @return the token's status for {@code certificate}
     */
    public abstract RevocationStatus getStatus(X509Certificate certificate);

    /**
     * @param certificate
     *            the certificate the token states is revoked
     *
     * @return the revocation time, or {@code null} when the certificate is not revoked or the time is unknown
     */
    public abstract Date getRevocationDate(X509Certificate certificate);

    /**
     * @return the DER encoding of the underlying response/CRL
     *
     * @throws AdesException
     *             when the token cannot be encoded
     */
    public abstract byte[] getEncoded() throws AdesException;

    /**
     * @param issuer
     *            the CA of the certificates the token answers for
     * @param providerName
     *            JCE provider used for signature verification
     * @return {@code true} when the issuer, or a responder it authorised, signed the token
     */
    public abstract boolean verifySignature(X509Certificate issuer, String providerName);

    /**
     * Whether this token speaks about the instant {@code time} — either by being produced at or after it (within
     * {@link #CLOCK_SKEW_MILLIS}), or by being still fresh then.
     *
     * <p>A token without dates, or with a {@code nextUpdate} already behind {@code time}, is not credited to
     * {@code time}, so a current response cannot be replayed against a past instant it says nothing about.</p>
     *
     * @param time
     *            the referential time; {@code null} skips the check
     *
     * @return {@code true} when the token covers {@code time}
     */
    public boolean coversTime(final Date time)
    {
        // A null time means the caller asks for no time check.
        if (time == null)
        {
            return true;
        }

        final Date produced = getProductionDate();
        // Example: time 12:00:00.000 gives a lower bound of 11:59:59.000, so a token produced at
        // 11:59:59.500 still counts.
        final Date lowerBound = new Date(time.getTime() - CLOCK_SKEW_MILLIS);

        if (produced != null && !produced.before(lowerBound))
        {
            return true;
        }

        final Date next = getNextUpdate();
        // Otherwise the token must still be fresh at time and must not have been produced after
        // it. A missing production date is allowed here, a missing nextUpdate is not.
        return next != null && !next.before(time) && (produced == null || !produced.after(time));
    }
}
