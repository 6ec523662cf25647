/*
 * Maps each supported digest between its JCA name, ASN.1 OID and XML Signature URI, and creates
 * digests through a provider chosen by name. Creation looks up the OID first and falls back to the
 * JCA name. digest() turns lookup failures into an AdesException with UNKNOWN_ALGORITHM, and
 * forOid resolves a parsed OID back to an entry.
 */
package kz.gov.quaberex.ades.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * Digest algorithms: SHA-1, SHA-256, GOST 34.311-95 and GOST 34.11-2015 (256 and 512).
 * Each entry pairs the JCA name, OID, and the XML Signature algorithm URI.
 */
public enum DigestAlgorithm {

    SHA1("SHA-1", "1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1"),
    SHA256("SHA-256", "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256"),
    GOST34311_95("GOST34311", KNCAObjectIdentifiers.gost34311_95.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#gost34311"),
    GOST3411_2015_256("GOST3411-2015-256", KNCAObjectIdentifiers.gost3411_2015_256.getId(),
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-256"),
    GOST3411_2015_512("GOST3411-2015-512", KNCAObjectIdentifiers.gost3411_2015_512.getId(),
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512");

    private final String jcaName;
    private final String oid;
    private final String xmlUri;

    DigestAlgorithm(String jcaName, String oid, String xmlUri) {
        this.jcaName = jcaName;
        this.oid = oid;
        this.xmlUri = xmlUri;
    }

    public String getJcaName() {
        return jcaName;
    }

    public String getOid() {
        return oid;
    }

    public String getXmlUri() {
        return xmlUri;
    }

    /**
     * Hashes the whole array in one call on a freshly created MessageDigest, so no digest state
     * carries over between calls.
     */
    public byte[] digest(byte[] data, String providerName) throws AdesException {
        try {
            return newMessageDigest(providerName).digest(data);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new AdesException(AdesErrorCode.UNKNOWN_ALGORITHM,
                    "Digest " + name() + " is not available in provider " + providerName, e);
        }
    }

    /**
     * Only a NoSuchAlgorithmException triggers the retry by JCA name. A NoSuchProviderException
     * from the OID lookup propagates at once, since a second lookup in the same missing provider
     * would fail too.
     */
    public MessageDigest newMessageDigest(String providerName)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        try {
            return MessageDigest.getInstance(oid, providerName);
        } catch (NoSuchAlgorithmException e) {
            return MessageDigest.getInstance(jcaName, providerName);
        }
    }

    /**
     * Matching is exact string equality on the dotted OID, scanning entries in declaration order.
     * An OID with no entry ends in an AdesException that names it.
     */
    public static DigestAlgorithm forOid(String oid) throws AdesException {
        for (DigestAlgorithm algorithm : values()) {
            if (algorithm.oid.equals(oid)) {
                return algorithm;
            }
        }
        throw new AdesException(AdesErrorCode.UNKNOWN_ALGORITHM, "Unknown digest algorithm OID: " + oid);
    }
}
