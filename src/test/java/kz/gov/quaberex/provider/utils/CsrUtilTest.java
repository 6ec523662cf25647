/*
 * Generates a PKCS#10 request with an RSA key and requested extensions, then reads it back through
 * CSRUtil and CsrExtensions. The read-back checks cover the PEM round trip, the key id, the
 * subject alternative names, the raw key bits, the subject RDNs and the signature algorithm. The
 * second test drives the failure codes: a signature that does not verify, a repeated RDN, and a
 * missing extensionRequest. assertCode is static and is imported by the OCSP and PKIX tests.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Provider;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyStoreInfo;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.x509.X509Attribute;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.data.CsrExtensions;

class CsrUtilTest {
    /**
     * Dotted OID of sha256WithRSAEncryption; getAlgorithmId must return exactly this string.
     */
    private static final String SHA256_RSA = "1.2.840.113549.1.1.11";

    @Test
    void generatesAndReadsCsr() throws Exception {
        // The provider is needed only by getPublicKeyBytes below.
        Provider provider = ProviderUtil.loadKalkanProvider();
        KeyPair keys = TestPki.rsaKeys();
        // A 20-byte identifier; getKeyId must return it hex-encoded, as 40 characters.
        byte[] keyId = Hex.decode("0102030405060708090a0b0c0d0e0f1011121314");
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(X509Extensions.SubjectKeyIdentifier, false, new DEROctetString(keyId));
        // Order matters: the SAN string and getDnsNames are checked for this sequence, and the
        // email sits between the two DNS names.
        extensions.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(new ASN1Encodable[] {
                new GeneralName(GeneralName.dNSName, "a.test"), new GeneralName(GeneralName.rfc822Name, "x@a.test"),
                new GeneralName(GeneralName.dNSName, "b.test"), new GeneralName(GeneralName.iPAddress, "200.1.2.3")})));
        // KNCA keystore branch extension carrying a storage OID and a container name, read back at
        // the end of the test.
        extensions.addExtension(KNCAObjectIdentifiers.keystore_branch, false, new KeyStoreInfo("1.2.3.4", "dir"));
        // The extensions travel inside a PKCS#9 extensionRequest attribute, which is where CSRUtil
        // looks for them.
        DERSet attributes = new DERSet(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.getId(),
                extensions.generate()));

        String pem = CSRUtil.genPKCS10CertificationRequest(SHA256_RSA, new X509Name("CN=Test, O=Org, C=KZ"),
                keys.getPublic(), attributes, keys.getPrivate());
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pem);
        PKCS10CertificationRequest csr = CSRUtil.getPKCS10CertificationRequest(pem);
        assertTrue(csr.verify());
        // getPem re-encodes the parsed request to the identical PEM text.
        assertEquals(pem, CSRUtil.getPem(csr));
        assertEquals(Hex.encodeStr(keyId), CSRUtil.getKeyId(csr));
        String san = CSRUtil.getSubjectAlternativeName(csr);
        // Each name is written as "type: value; " with a trailing separator; the email in the
        // middle is not pinned exactly.
        assertTrue(san.startsWith("dNSName: a.test; ") && san.endsWith("dNSName: b.test; iPAddress: 200.1.2.3; "), san);
        // The bits inside the SubjectPublicKeyInfo BIT STRING, without the algorithm wrapper,
        // which getPublicKeyBytes must match.
        byte[] keyBits = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(keys.getPublic().getEncoded()))
                .getPublicKeyData().getBytes();
        assertArrayEquals(keyBits, CSRUtil.getPublicKeyBytes(csr, provider));
        Map<String, String> rdns = CSRUtil.getRDNMapFromPKCS10(pem);
        assertEquals(Map.of("2.5.4.3", "Test", "2.5.4.10", "Org", "2.5.4.6", "KZ"), rdns);
        // Every RDN type occurs once, so no exception is thrown.
        CSRUtil.checkForRepeatingRDN(csr);
        assertEquals(SHA256_RSA, CSRUtil.getAlgorithmId(pem));

        CsrExtensions read = new CsrExtensions(csr);
        // getDnsNames collects both DNS names in order, while getEmail returns the single rfc822
        // name.
        assertEquals(List.of("a.test", "b.test"), read.getDnsNames());
        assertEquals("x@a.test", read.getEmail());
        assertEquals("1.2.3.4", read.getKeyStoreInfo().getStorage().getId());
        assertEquals("dir", read.getKeyStoreInfo().getContainer());
    }

    @Test
    void refusesBadRequests() throws Exception {
        KeyPair keys = TestPki.rsaKeys();
        // A private key that does not match the public key gives a request that fails its own check.
        assertCode(ProviderUtilExceptionCode.INVALID_PKCS10_SIGNATURE, () -> CSRUtil.genPKCS10CertificationRequest(
                SHA256_RSA, new X509Name("CN=Test"), keys.getPublic(), null, TestPki.rsaKeys().getPrivate()));

        // Two OU values make a repeated RDN; the empty attribute set also leaves the request
        // without an extensionRequest.
        PKCS10CertificationRequest repeated = CSRUtil.getPKCS10CertificationRequest(CSRUtil.genPKCS10CertificationRequest(
                SHA256_RSA, new X509Name("CN=Test, OU=One, OU=Two"), keys.getPublic(), new DERSet(), keys.getPrivate()));
        assertEquals("2.5.4.11", assertCode(ProviderUtilExceptionCode.CSR_REPEATING_RDN,
                () -> CSRUtil.checkForRepeatingRDN(repeated)).getMessage());
        // No extensionRequest among the attributes.
        assertCode(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, () -> CSRUtil.getKeyId(repeated));
        assertCode(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, () -> CSRUtil.getSubjectAlternativeName(repeated));
        // CsrExtensions reports the missing extensions with IllegalArgumentException, not with a
        // ProviderUtilException code.
        assertThrows(IllegalArgumentException.class, () -> new CsrExtensions(repeated));
    }

    /**
     * Returns the exception so callers can check its message as well as its code.
     */
    static ProviderUtilException assertCode(ProviderUtilExceptionCode code, org.junit.jupiter.api.function.Executable call) {
        ProviderUtilException e = assertThrows(ProviderUtilException.class, call);
        assertEquals(code, e.getCode());
        return e;
    }
}
