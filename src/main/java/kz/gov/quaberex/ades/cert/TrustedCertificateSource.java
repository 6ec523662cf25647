package kz.gov.quaberex.ades.cert;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * A pluggable supplier of trusted certificates consumed by validation.
 */
public interface TrustedCertificateSource
{
    /**
     * @return the set of trusted certificates
     */
    Set<X509Certificate> getCertificates();

    /**
     * @return {@code true} when the source currently holds no certificates
     */
    default boolean isEmpty()
    {
        // This calls getCertificates, so a source that builds its set per call pays that cost here
        // too.
        return getCertificates().isEmpty();
    }
}
