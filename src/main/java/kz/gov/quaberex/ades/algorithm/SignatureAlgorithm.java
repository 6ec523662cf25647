/*
 * Ties each supported signature algorithm to its JCA name, digest algorithm, ASN.1 OID and XML
 * Signature URI. An entry can be resolved from an OID, an XML URI or a signing certificate. The
 * certificate path decodes the public key to read its key algorithm OID, and consults the
 * certificate's own signature OID only for RSA keys and unlisted key types. Every failed lookup,
 * including an unparsable key, surfaces as an AdesException with UNKNOWN_ALGORITHM.
 */
package kz.gov.quaberex.ades.algorithm;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;

/**
 * Signature algorithms: GOST 34.310-2004 (with GOST 34.311-95), GOST 34.10-2015 (256 and 512),
 * RSA with SHA-256 and SHA-1.
 */
public enum SignatureAlgorithm {

    GOST34310_2004("ECGOST34310", DigestAlgorithm.GOST34311_95,
            KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311"),

    GOST3410_2015_256("ECGOST3410-2015-256", DigestAlgorithm.GOST3411_2015_256,
            KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_256.getId(),
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-256"),

    GOST3410_2015_512("ECGOST3410-2015-512", DigestAlgorithm.GOST3411_2015_512,
            KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId(),
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512"),

    RSA_SHA256("SHA256withRSA", DigestAlgorithm.SHA256, PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),

    RSA_SHA1("SHA1withRSA", DigestAlgorithm.SHA1, PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(),
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

    private final String jcaName;
    /**
     * The digest paired with the signature; for example, GOST3410_2015_256 carries
     * GOST3411_2015_256 and RSA_SHA1 carries SHA1.
     */
    private final DigestAlgorithm digestAlgorithm;
    private final String oid;
    private final String xmlUri;

    SignatureAlgorithm(String jcaName, DigestAlgorithm digestAlgorithm, String oid, String xmlUri) {
        this.jcaName = jcaName;
        this.digestAlgorithm = digestAlgorithm;
        this.oid = oid;
        this.xmlUri = xmlUri;
    }

    public String getJcaName() {
        return jcaName;
    }

    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getOid() {
        return oid;
    }

    public String getXmlUri() {
        return xmlUri;
    }

    /**
     * Determines the signature algorithm used by content signed with the certificate's private key.
     * For GOST keys the key algorithm defines the signature algorithm; for RSA keys SHA-1 is chosen only
     * when the certificate itself is signed with SHA-1 with RSA, otherwise SHA-256. Any other key falls
     * back to the certificate's signature algorithm.
     */
    public static SignatureAlgorithm forCertificate(X509Certificate certificate) throws AdesException {
        // The key type comes from the encoded key's algorithm OID, so the match does not depend on
        // the name the provider gives the key.
        String publicKeyOid = publicKeyOid(certificate.getPublicKey());
        if (KNCAObjectIdentifiers.gost34310_2004.getId().equals(publicKeyOid)) {
            return GOST34310_2004;
        }
        if (KNCAObjectIdentifiers.gost3410_2015_256.getId().equals(publicKeyOid)) {
            return GOST3410_2015_256;
        }
        if (KNCAObjectIdentifiers.gost3410_2015_512.getId().equals(publicKeyOid)) {
            return GOST3410_2015_512;
        }
        if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(publicKeyOid)) {
            // The certificate's signature OID belongs to the issuer's signature and serves only as
            // a hint here. An RSA certificate signed with sha1WithRSAEncryption yields RSA_SHA1;
            // one signed with sha256WithRSAEncryption, or with anything else, yields RSA_SHA256.
            return PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(certificate.getSigAlgOID())
                    ? RSA_SHA1 : RSA_SHA256;
        }
        // For a key type not listed above, the result is the entry matching the issuer's signature
        // OID, so a certificate signed with sha256WithRSAEncryption resolves to RSA_SHA256, and an
        // unlisted OID throws.
        return forOid(certificate.getSigAlgOID());
    }

    public static SignatureAlgorithm forOid(String oid) throws AdesException {
        for (SignatureAlgorithm algorithm : values()) {
            if (algorithm.oid.equals(oid)) {
                return algorithm;
            }
        }
        throw new AdesException(AdesErrorCode.UNKNOWN_ALGORITHM, "Unknown signature algorithm OID: " + oid);
    }

    /**
     * URIs are compared by exact, case-sensitive equality, so one that differs only in case is
     * rejected.
     */
    public static SignatureAlgorithm forXmlUri(String uri) throws AdesException {
        for (SignatureAlgorithm algorithm : values()) {
            if (algorithm.xmlUri.equals(uri)) {
                return algorithm;
            }
        }
        throw new AdesException(AdesErrorCode.UNKNOWN_ALGORITHM,
                "Unknown XML signature algorithm URI: " + uri);
    }

    /**
     * Relies on getEncoded() returning the X.509 SubjectPublicKeyInfo encoding, the standard
     * format for Java public keys. A DER parse failure becomes an AdesException.
     */
    private static String publicKeyOid(PublicKey publicKey) throws AdesException {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(
                    ASN1Object.fromByteArray(publicKey.getEncoded()));
            // Only the algorithm identifier's OID is returned; its parameters, such as a curve
            // identifier, are not inspected.
            return spki.getAlgorithmId().getObjectId().getId();
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.UNKNOWN_ALGORITHM, "Cannot parse SubjectPublicKeyInfo", e);
        }
    }
}
