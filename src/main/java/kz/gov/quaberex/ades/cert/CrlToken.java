package kz.gov.quaberex.ades.cert;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DERInteger;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;

/**
 * Validation-data CRL material for a certificate: a base CRL plus an optional
 * matching delta CRL.
 */
public final class CrlToken extends RevocationToken {

    private static final String CRL_NUMBER_OID = "2.5.29.20";
    private static final String DELTA_CRL_INDICATOR_OID = "2.5.29.27";

    private final X509CRL crl;
    private final X509CRL deltaCrl;

    /**
     * Construct from a base CRL only.
     *
     * @param crl base CRL
     */
    public CrlToken(X509CRL crl) {
        this(crl, null);
    }

    /**
     * Construct from a base CRL and an optional delta CRL.
     *
     * @param crl      base CRL
     * @param deltaCrl delta CRL, or {@code null}
     */
    public CrlToken(X509CRL crl, X509CRL deltaCrl) {
        this.crl = crl;
        this.deltaCrl = deltaCrl;
    }

    /**
     * @return the base CRL
     */
    public X509CRL getCrl() {
        return crl;
    }

    /**
     * @return the delta CRL, or {@code null}
     */
    public X509CRL getDeltaCrl() {
        return deltaCrl;
    }

    /**
     * A delta without thisUpdate is ignored here, and a base without one gives way to any dated
     * delta.
     */
    @Override
    public Date getProductionDate() {
        // The later thisUpdate of the base and delta CRLs
        if (deltaCrl != null && deltaCrl.getThisUpdate() != null
                && (crl.getThisUpdate() == null || deltaCrl.getThisUpdate().after(crl.getThisUpdate()))) {
            return deltaCrl.getThisUpdate();
        }
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        // The delta's nextUpdate replaces the base's whenever it is present, whichever of the two
        // is earlier.
        if (deltaCrl != null && deltaCrl.getNextUpdate() != null) {
            return deltaCrl.getNextUpdate();
        }
        return crl.getNextUpdate();
    }

    @Override
    public boolean isApplicableTo(X509Certificate certificate) {
        // Matched by issuer name only. Neither the serial nor the delta CRL is consulted, so a CRL
        // from that issuer applies to all of its certificates.
        return crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal());
    }

    @Override
    public RevocationStatus getStatus(X509Certificate certificate) {
        if (!isApplicableTo(certificate)) {
            return RevocationStatus.UNKNOWN;
        }
        // A serial listed in either the base or the delta counts as revoked.
        if (crl.getRevokedCertificate(certificate.getSerialNumber()) != null
                || (deltaCrl != null && deltaCrl.getRevokedCertificate(certificate.getSerialNumber()) != null)) {
            return RevocationStatus.REVOKED;
        }
        return RevocationStatus.GOOD;
    }

    @Override
    public Date getRevocationDate(X509Certificate certificate) {
        Date base = entryDate(crl, certificate);
        Date delta = deltaCrl != null ? entryDate(deltaCrl, certificate) : null;
        if (base == null) {
            return delta;
        }
        if (delta == null) {
            return base;
        }
        // When both CRLs list the serial, the earlier revocation date is reported.
        return base.before(delta) ? base : delta;
    }

    private static Date entryDate(X509CRL crl, X509Certificate certificate) {
        X509CRLEntry entry = crl.getRevokedCertificate(certificate.getSerialNumber());
        return entry != null ? entry.getRevocationDate() : null;
    }

    @Override
    public byte[] getEncoded() throws AdesException {
        try {
            // Only the base CRL is encoded; the delta is reachable through getDeltaCrl.
            return crl.getEncoded();
        } catch (CRLException e) {
            throw new AdesException(AdesErrorCode.CRL_FAILED, e);
        }
    }

    @Override
    public boolean verifySignature(X509Certificate issuer, String providerName) {
        return verifySignature(issuer.getPublicKey(), providerName);
    }

    /**
     * Verify that the base CRL (and delta, if present) is signed by {@code issuerKey}.
     *
     * @param issuerKey public key that should have signed the CRL
     * @param providerName JCE provider used for signature verification
     */
    public boolean verifySignature(PublicKey issuerKey, String providerName) {
        return verify(crl, issuerKey, providerName)
                && (deltaCrl == null || verify(deltaCrl, issuerKey, providerName));
    }

    /**
     * Any failure, including a wrong key, a bad signature or an unknown provider, is reported as
     * false.
     */
    private static boolean verify(X509CRL crl, PublicKey issuerKey, String providerName) {
        try {
            crl.verify(issuerKey, providerName);
			return true;
		} catch (Exception e) {
            return false;
        }
    }

    /**
     * @return true if the given CRL carries the delta-CRL-indicator extension
     */
    public static boolean isDeltaCrl(X509CRL crl) {
        return crl.getExtensionValue(DELTA_CRL_INDICATOR_OID) != null;
    }

    /**
     * Find, among {@code deltaCrls}, the delta for {@code crl}: same issuer, a base
     * CRL number not above the base's CRL number, not older than the base, and the
     * latest such delta. Returns {@code null} when none matches or either argument
     * is {@code null}.
     */
    public static X509CRL matchDelta(X509CRL crl, Collection<X509CRL> deltaCrls) {
        if (crl == null || deltaCrls == null) {
            return null;
        }
        // Null when the base has no readable CRL number; the number check below is then skipped.
        BigInteger baseNumber = integerExtension(crl, CRL_NUMBER_OID);
        X509CRL best = null;
        for (X509CRL delta : deltaCrls) {
            if (!isDeltaCrl(delta) || !delta.getIssuerX500Principal().equals(crl.getIssuerX500Principal())) {
                continue;
            }
            BigInteger deltaBase = integerExtension(delta, DELTA_CRL_INDICATOR_OID);
            boolean covers = true;
            // Example: a base numbered 10 accepts deltas whose base indicator is 10 or lower and
            // rejects one that requires 12.
            if (baseNumber != null && deltaBase != null && baseNumber.compareTo(deltaBase) < 0) {
                covers = false; // delta requires a newer base CRL
            }
            // A delta issued before the base is never paired with it.
            if (delta.getThisUpdate() != null && crl.getThisUpdate() != null
                    && delta.getThisUpdate().before(crl.getThisUpdate())) {
                covers = false;
            }
            // Among covering deltas the latest thisUpdate wins, and ties keep the earlier one. An
            // undated delta is taken only when no covering delta came before it, and any dated
            // delta then replaces it.
            if (covers && (best == null
                    || (delta.getThisUpdate() != null && (best.getThisUpdate() == null
                            || delta.getThisUpdate().after(best.getThisUpdate()))))) {
                best = delta;
            }
        }
        return best;
    }

    private static BigInteger integerExtension(X509CRL crl, String oid) {
        byte[] value = crl.getExtensionValue(oid);
        if (value == null) {
            return null;
        }
        try {
            // getExtensionValue returns the DER INTEGER wrapped in an OCTET STRING, hence two
            // decoding steps. Any parse failure yields null.
            byte[] inner = ((DEROctetString) ASN1Object.fromByteArray(value)).getOctets();
            return DERInteger.getInstance(ASN1Object.fromByteArray(inner)).getValue();
        } catch (Exception e) {
            return null;
        }
    }


}
