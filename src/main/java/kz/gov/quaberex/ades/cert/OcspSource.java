package kz.gov.quaberex.ades.cert;

import java.security.cert.X509Certificate;

import kz.gov.quaberex.ades.exception.AdesException;

/**
 * Obtains an OCSP response for a certificate. Return {@code null} to fall back to a CRL.
 */
public interface OcspSource {

    /**
     * Obtain an OCSP response covering {@code certificate}; {@code null} to fall
     * back to a CRL.
     *
     * @param certificate subject certificate
     * @param issuer      issuer certificate
     * @return an OCSP token, or {@code null}
     * @throws AdesException on transport/parsing failure
     */
    OcspToken getOcspToken(X509Certificate certificate, X509Certificate issuer) throws AdesException;

}
