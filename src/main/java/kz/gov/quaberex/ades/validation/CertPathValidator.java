package kz.gov.quaberex.ades.validation;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.cert.RevocationToken;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;

/**
 * Validates the certificate path of a certificate, such as a time-stamping authority's, at a
 * given time: validity periods, a path to a trust anchor of the {@link CertificateVerifier}, and
 * the revocation status of every certificate of that path.
 */
public final class CertPathValidator {

    private final CertificateVerifier certificateVerifier;

    public CertPathValidator(CertificateVerifier certificateVerifier) {
        this.certificateVerifier = certificateVerifier;
    }

    /**
     * @param certificate        the certificate to validate
     * @param pool               certificates that may complete the path; may be {@code null}
     * @param embeddedRevocation revocation data carried by the signature, preferred over the
     *                           verifier's sources
     * @param time               the validation time; {@code null} for now
     * @param poeByTimestamp     {@code true} when {@code time} is proven by a time-stamp, so that a
     *                           certificate revoked after it still passes
     * @return the outcome; never {@code null}
     */
    public Result validate(X509Certificate certificate, Collection<X509Certificate> pool,
                           List<RevocationToken> embeddedRevocation, Date time, boolean poeByTimestamp) {
        if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
            return Result.failed(SubIndication.CHAIN_INCOMPLETE, "No trust anchors configured");
        }
        Date at = time != null ? time : new Date();
        // The leaf is checked first, so an expired certificate is reported as such rather than as a
        // path that cannot be built.
        if (!validAt(certificate, at)) {
            return Result.failed(SubIndication.OUT_OF_BOUNDS_NO_POE,
                    certificate.getSubjectX500Principal() + " is outside its validity period at " + at);
        }
        List<X509Certificate> chain;
        try {
            // PKIX path building verifies the signature and the validity at the time of every
            // certificate of the path.
            chain = certificateVerifier.buildChain(certificate, pool, at);
        } catch (AdesException e) {
            return Result.failed(SubIndication.CHAIN_INCOMPLETE, e.getMessage());
        }
        // The trust anchor is not covered by path building.
        X509Certificate anchor = chain.get(chain.size() - 1);
        if (!validAt(anchor, at)) {
            return Result.failed(SubIndication.OUT_OF_BOUNDS_NO_POE,
                    "Trust anchor " + anchor.getSubjectX500Principal() + " is outside its validity period at " + at);
        }
        if (certificateVerifier.isRevocationEnabled()) {
            return checkRevocation(chain, embeddedRevocation, at, poeByTimestamp);
        }
        return Result.VALID;
    }

    private Result checkRevocation(List<X509Certificate> chain, List<RevocationToken> embeddedRevocation, Date time,
                                   boolean poeByTimestamp) {
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate certificate = chain.get(i);
            // Self-issued certificates and id-pkix-ocsp-nocheck responders are exempt.
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())
                    || hasOcspNoCheck(certificate)) {
                continue;
            }
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : certificate;
            RevocationToken token = selectToken(embeddedRevocation, certificate, issuer, time);
            if (token == null) {
                try {
                    token = certificateVerifier.getRevocationToken(certificate, issuer, time);
                } catch (AdesException e) {
                    return Result.failed(SubIndication.REVOCATION_DATA_MISSING, e.getMessage());
                }
            }
            if (token == null) {
                return Result.failed(SubIndication.REVOCATION_DATA_MISSING,
                        "No revocation data covering " + time + " for " + certificate.getSubjectX500Principal());
            }
            RevocationStatus status = token.getStatus(certificate);
            if (status == RevocationStatus.GOOD) {
                continue;
            }
            if (status != RevocationStatus.REVOKED) {
                return Result.failed(SubIndication.REVOCATION_DATA_MISSING,
                        "Revocation status UNKNOWN for " + certificate.getSubjectX500Principal());
            }
            Date revocationDate = token.getRevocationDate(certificate);
            if (poeByTimestamp && revocationDate != null && time.before(revocationDate)) {
                continue; // revoked after the proven time
            }
            if (poeByTimestamp) {
                return Result.failed(SubIndication.CERT_REVOKED,
                        certificate.getSubjectX500Principal() + " was revoked at " + revocationDate);
            }
            return Result.failed(SubIndication.REVOKED_NO_POE,
                    certificate.getSubjectX500Principal() + " is revoked (at " + revocationDate + ")");
        }
        return Result.VALID;
    }

    /**
     * Newest applicable token covering the time; CRLs must verify against the issuer key, OCSP
     * responses against the issuer or its delegated responder.
     */
    private RevocationToken selectToken(List<RevocationToken> tokens, X509Certificate certificate,
                                        X509Certificate issuer, Date time) {
        RevocationToken best = null;
        if (tokens == null) {
            return null;
        }
        for (RevocationToken token : tokens) {
            if (!token.isApplicableTo(certificate) || !token.coversTime(time)) {
                continue;
            }
            if (!token.verifySignature(issuer, certificateVerifier.getProviderName())) {
                continue;
            }
            Date produced = token.getProductionDate();
            if (best == null || (produced != null
                    && (best.getProductionDate() == null || produced.after(best.getProductionDate())))) {
                best = token;
            }
        }
        return best;
    }

    private static boolean validAt(X509Certificate certificate, Date time) {
        try {
            certificate.checkValidity(time);
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
    }

    /**
     * @return {@code true} when the certificate carries the id-pkix-ocsp-nocheck extension (an OCSP
     *         responder whose own revocation status is not checked)
     */
    public static boolean hasOcspNoCheck(X509Certificate certificate) {
        return certificate.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) != null;
    }

    /**
     * The outcome of a path validation. Immutable.
     */
    public static final class Result {

        static final Result VALID = new Result(true, null, null);

        private final boolean valid;
        private final SubIndication subIndication;
        private final String message;

        private Result(boolean valid, SubIndication subIndication, String message) {
            this.valid = valid;
            this.subIndication = subIndication;
            this.message = message;
        }

        static Result failed(SubIndication subIndication, String message) {
            return new Result(false, subIndication, message);
        }

        /** {@code true} when the path validates. */
        public boolean isValid() { return valid; }

        /** Why the path does not validate; {@code null} when valid. */
        public SubIndication getSubIndication() { return subIndication; }

        /** A human-readable explanation; {@code null} when valid. */
        public String getMessage() { return message; }
    }
}
