package kz.gov.quaberex.ades.token;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kz.gov.quaberex.ades.algorithm.SignatureAlgorithm;
import kz.gov.quaberex.ades.exception.AdesException;

/**
 * A signing credential: a private key together with its X.509 certificate chain,
 * end-entity certificate first.
 */
public final class SigningCredential {

    private final PrivateKey privateKey;
    private final List<X509Certificate> certificateChain;

    public SigningCredential(PrivateKey privateKey, List<X509Certificate> certificateChain) {
        this.privateKey = Objects.requireNonNull(privateKey, "privateKey");
        // Because at least one certificate is required, get(0) in getEndEntityCertificate always
        // has an element.
        if (certificateChain == null || certificateChain.isEmpty()) {
            throw new IllegalArgumentException("certificateChain must contain at least the end-entity certificate");
        }
        // The list is copied, so later changes to the caller's list do not reach this credential.
        // The returned view cannot be modified.
        this.certificateChain = Collections.unmodifiableList(new ArrayList<>(certificateChain));
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** The X.509 chain, end-entity certificate first. */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    public X509Certificate getEndEntityCertificate() {
        return certificateChain.get(0);
    }

    /** Resolves the signature algorithm matching this credential's end-entity certificate. */
    public SignatureAlgorithm resolveSignatureAlgorithm() throws AdesException {
        // This throws AdesException when the certificate's key algorithm is not supported.
        // listEntries catches that and lists the entry without an algorithm.
        return SignatureAlgorithm.forCertificate(getEndEntityCertificate());
    }
}
