package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.ades.cert.CrlToken;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.cert.RevocationToken;

/**
 * The revocation data used for one certificate during validation. Immutable.
 */
public final class RevocationInfo {

    public enum Type { CRL, OCSP }

    private final X509Certificate certificate;
    private final Type type;
    private final RevocationStatus status;
    private final Date productionDate;
    private final Date revocationDate;

    private RevocationInfo(X509Certificate certificate, Type type, RevocationStatus status, Date productionDate,
                           Date revocationDate) {
        this.certificate = certificate;
        this.type = type;
        this.status = status;
        this.productionDate = productionDate;
        this.revocationDate = revocationDate;
    }

    /** What {@code token} states about {@code certificate}. */
    public static RevocationInfo from(RevocationToken token, X509Certificate certificate) {
        return new RevocationInfo(certificate, token instanceof CrlToken ? Type.CRL : Type.OCSP,
                token.getStatus(certificate), token.getProductionDate(), token.getRevocationDate(certificate));
    }

    /** The certificate the data is about. */
    public X509Certificate getCertificate() { return certificate; }

    /** Whether the data came from a CRL or an OCSP response. */
    public Type getType() { return type; }

    /** The status the data gives for the certificate. */
    public RevocationStatus getStatus() { return status; }

    /** When the data was produced; may be {@code null}. */
    public Date getProductionDate() { return productionDate; }

    /** The revocation time, or {@code null} when not revoked or unknown. */
    public Date getRevocationDate() { return revocationDate; }
}
