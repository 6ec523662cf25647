package kz.gov.quaberex.ades.tsp;

import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TSPValidationException;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

/**
 * Helpers for RFC 3161 time-stamp tokens.
 */
public final class Timestamps {

    private Timestamps() {
    }

    /**
     * Checks that {@code tsaCertificate} signed {@code token}: the token's ESS certificate
     * reference names it, it is a time-stamping certificate (critical extended key usage
     * id-kp-timeStamping) valid at the token's generation time, and the token signature verifies
     * with its key. The message imprint is not looked at.
     *
     * @return {@code false} when any of these checks fails
     * @throws TSPException            when the token cannot be processed
     * @throws NoSuchProviderException when {@code provider} is not installed
     */
    public static boolean verifySignature(TimeStampToken token, X509Certificate tsaCertificate, Provider provider)
            throws TSPException, NoSuchProviderException {
        try {
            token.validate(tsaCertificate, provider.getName());
            return true;
        } catch (TSPValidationException | CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
    }
}
