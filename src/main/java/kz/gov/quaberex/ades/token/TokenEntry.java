package kz.gov.quaberex.ades.token;

import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.ades.algorithm.SignatureAlgorithm;

/** A lightweight view over one keystore entry, as returned by {@link KeyStoreToken#listEntries()}. */
public final class TokenEntry {

    private final String alias;
    private final boolean keyEntry;
    private final X509Certificate certificate;
    private final SignatureAlgorithm algorithm;

    /**
     * Only listEntries builds these. The certificate and algorithm may be null.
     */
    TokenEntry(String alias, boolean keyEntry, X509Certificate certificate, SignatureAlgorithm algorithm) {
        this.alias = alias;
        this.keyEntry = keyEntry;
        this.certificate = certificate;
        this.algorithm = algorithm;
    }

    public String getAlias() {
        return alias;
    }

    /** Whether the entry carries a private key (signing-capable) as opposed to a bare certificate. */
    public boolean isKeyEntry() {
        return keyEntry;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Signature algorithm for the certificate's key, or {@code null} if unknown. */
    public SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    /** The certificate's {@code notAfter} date, or {@code null} without a certificate. */
    public Date getNotAfter() {
        // This is null when the entry had no X.509 certificate.
        return certificate != null ? certificate.getNotAfter() : null;
    }

    @Override
    public String toString() {
        // An alias "a1" for a key entry with no known algorithm prints "a1 [key]". A certificate
        // entry prints "[cert]".
        return alias + (keyEntry ? " [key]" : " [cert]") + (algorithm != null ? " " + algorithm : "");
    }
}
