package kz.gov.quaberex.ades.parameters;

import kz.gov.quaberex.ades.algorithm.SignatureAlgorithm;
import kz.gov.quaberex.ades.cert.CertificateConstraints;
import kz.gov.quaberex.ades.token.SigningCredential;

/**
 * Parameters shared by all signature formats.
 */
public abstract class AbstractSignatureParameters {

    private SigningCredential credential;
    /** Level B unless set otherwise. */
    private SignatureLevel level = SignatureLevel.B;
    private SignaturePackaging packaging;
    private SignatureAlgorithm signatureAlgorithm;
    private CertificateConstraints certificateConstraints;

    /**
     * @param packaging the packaging of the format when none is set
     */
    protected AbstractSignatureParameters(SignaturePackaging packaging) {
        this.packaging = packaging;
    }

    /** The key and chain that sign. */
    public SigningCredential getCredential() {
        return credential;
    }

    public void setCredential(SigningCredential credential) {
        this.credential = credential;
    }

    public SignatureLevel getLevel() {
        return level;
    }

    public void setLevel(SignatureLevel level) {
        this.level = level;
    }

    public SignaturePackaging getPackaging() {
        return packaging;
    }

    public void setPackaging(SignaturePackaging packaging) {
        this.packaging = packaging;
    }

    /** The signature algorithm; {@code null} lets the credential's certificate decide. */
    public SignatureAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /** Constraints the signing certificate must meet before signing; {@code null} for none. */
    public CertificateConstraints getCertificateConstraints() {
        return certificateConstraints;
    }

    public void setCertificateConstraints(CertificateConstraints certificateConstraints) {
        this.certificateConstraints = certificateConstraints;
    }
}
