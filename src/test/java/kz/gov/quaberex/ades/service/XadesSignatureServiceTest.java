/*
 * Exercises the XAdES service on a small XML document. It covers enveloped signing at LTA,
 * enveloping signing including a signature over a signature, and signing one element chosen by
 * XPath with the signature placed under another element. It also covers a certificate issued with
 * SHA1withRSA, extension from B to LT, and a revoked signer. Every signature is made by the main
 * service through the two sign overloads, and validation uses that service by default or offline,
 * which has no TSP. Tampering is done textually by replace, and the validate helpers insist on a
 * single signature report.
 */
package kz.gov.quaberex.ades.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.parameters.XadesSignatureParameters;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.x509.X509V3CertificateGenerator;

class XadesSignatureServiceTest {

    /**
     * The texts title and payload each occur once and serve as tamper targets; body carries an Id
     * attribute and head none, and sigs is the empty parent that receives the element signature.
     */
    private static final String XML = "<doc><head>title</head><body Id=\"b1\">payload</body><sigs/></doc>";

    private static TestPki pki;
    private static XadesSignatureService service;
    /** Trusts the test CA but fetches no revocation data: LT and LTA must carry their own. */
    private static XadesSignatureService offline;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TestPki.get();
        service = AdesContext.initialize().xadesService(pki.verifier(true), pki.tsp);
        // Unlike the CAdES tests, offline here gets no timestamp source.
        offline = AdesContext.initialize().xadesService(pki.verifier(false));
    }

    /**
     * Wraps the fixed XML as a UTF-8 document of type XML before delegating; null XPaths pass
     * through unchanged, and the tests that use them sign the whole document.
     */
    private static AdesDocument sign(TestPki.Entity entity, SignatureLevel level, SignaturePackaging packaging,
                                     String signedXPath, String parentXPath) throws AdesException {
        return sign(new ByteArrayDocument(XML.getBytes(StandardCharsets.UTF_8), "doc.xml", MimeType.XML),
                entity, level, packaging, signedXPath, parentXPath);
    }

    private static AdesDocument sign(AdesDocument document, TestPki.Entity entity, SignatureLevel level,
                                     SignaturePackaging packaging, String signedXPath, String parentXPath)
            throws AdesException {
        // Always signs with the main service, whatever validator the test uses afterwards.
        XadesSignatureParameters params = new XadesSignatureParameters();
        params.setCredential(new SigningCredential(entity.key(), List.of(entity.chain())));
        params.setLevel(level);
        params.setPackaging(packaging);
        params.setSignedElementXPath(signedXPath);
        params.setSignatureParentXPath(parentXPath);
        return service.sign(document, params);
    }

    private static SignatureReport validate(AdesDocument document) throws AdesException {
        return validate(service, document);
    }

    /**
     * Asserts exactly one signature report, so the nested enveloping case calls validate on the
     * service directly.
     */
    private static SignatureReport validate(XadesSignatureService validator, AdesDocument document) throws AdesException {
        List<SignatureReport> reports = validator.validate(document).getSignatureReports();
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static AdesDocument replace(AdesDocument document, String from, String to) throws Exception {
        String xml = new String(document.getBytes(), StandardCharsets.UTF_8);
        // Asserting that from occurs keeps a tamper test from passing when nothing was replaced;
        // String.replace changes every occurrence.
        assertTrue(xml.contains(from));
        return new ByteArrayDocument(xml.replace(from, to).getBytes(StandardCharsets.UTF_8), "doc.xml", MimeType.XML);
    }

    @Test
    void envelopedLtaValidatesWithBothTimestampsAndTamperingIsRefused() throws Exception {
        AdesDocument signed = sign(pki.signer, SignatureLevel.LTA, SignaturePackaging.ENVELOPED, null, null);

        // LTA is validated offline, where both timestamps and the revocation data come from the
        // document.
        SignatureReport report = validate(offline, signed);
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
        assertEquals(SignatureLevel.LTA, report.getDetectedLevel());
        assertEquals(List.of(TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE),
                report.getTimestampReports().stream().map(TimestampReport::getType).toList());
        assertTrue(report.isPoeByTimestamp());

        // replace changes the signed body text, and the main service then reports a cryptographic
        // failure.
        SignatureReport tampered = validate(replace(signed, "payload", "payl0ad"));
        assertEquals(ValidationStatus.INVALID, tampered.getStatus());
        assertEquals(SubIndication.SIG_CRYPTO_FAILURE, tampered.getSubIndication());
    }

    @Test
    void envelopingAndOneElementByXPath() throws Exception {
        AdesDocument enveloping = sign(pki.signer, SignatureLevel.B, SignaturePackaging.ENVELOPING, null, null);
        // Enveloping places the original document, root element included, inside the signature.
        assertTrue(new String(enveloping.getBytes(), StandardCharsets.UTF_8).contains("<doc>"));
        SignatureReport report = validate(enveloping);
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
        // Even at B the report carries a claimed signing time.
        assertNotNull(report.getClaimedSigningTime());
        // Signed content that is itself a XAdES signature keeps its own properties.
        List<SignatureReport> nested = service.validate(
                sign(enveloping, pki.signer, SignatureLevel.T, SignaturePackaging.ENVELOPING, null, null)).getSignatureReports();
        // Signing the enveloping output again at T wraps the first signature as content. The outer
        // report comes first, so the levels read T then B, and both must be VALID.
        assertEquals(List.of(SignatureLevel.T, SignatureLevel.B), nested.stream().map(SignatureReport::getDetectedLevel).toList());
        assertTrue(nested.stream().allMatch(each -> each.getStatus() == ValidationStatus.VALID), nested.toString());

        AdesDocument element = sign(pki.signer, SignatureLevel.T, SignaturePackaging.ENVELOPED, "/doc/body", "/doc/sigs");
        String xml = new String(element.getBytes(), StandardCharsets.UTF_8);
        // (?s) lets .* cross line breaks; the match shows the signature was placed directly inside
        // the sigs element chosen by the parent XPath.
        assertTrue(xml.matches("(?s).*<sigs><ds:Signature .*</ds:Signature></sigs>.*"), xml);
        report = validate(element);
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
        assertEquals(SignatureLevel.T, report.getDetectedLevel());
        // Only the element is signed: the rest of the document may change, the element may not.
        assertEquals(ValidationStatus.VALID, validate(replace(element, "title", "other")).getStatus());
        assertEquals(ValidationStatus.INVALID, validate(replace(element, "payload", "payl0ad")).getStatus());

        // Signing /doc/head instead is refused with an AdesException.
        assertThrows(AdesException.class,
                () -> sign(pki.signer, SignatureLevel.B, SignaturePackaging.ENVELOPED, "/doc/head", null));
    }

    @Test
    void rsaSha1CertificateSignsWithTheStandardUris() throws Exception {
        // A fresh RSA key pair gets a certificate from the test CA whose own signature uses
        // SHA1withRSA, issued with the OCSP URL of the test services.
        KeyPair keys = TestPki.rsaKeys();
        X509V3CertificateGenerator generator = pki.issuing(keys.getPublic(), "CN=SHA-1 Signer, C=KZ",
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, new String[] {TestPki.EMAIL_PROTECTION},
                new String[] {TestPki.SIGNING_POLICY}, pki.services.ocspUrl(), null);
        generator.setSignatureAlgorithm("SHA1withRSA");
        // The entity pairs the new private key with the new certificate and the CA certificate as
        // its chain.
        TestPki.Entity entity = new TestPki.Entity(keys.getPrivate(), generator.generate(pki.caKeys.getPrivate(), TestPki.PROVIDER), pki.caCert);
        AdesDocument signed = sign(entity, SignatureLevel.B, SignaturePackaging.ENVELOPED, null, null);
        String xml = new String(signed.getBytes(), StandardCharsets.UTF_8);
        // Both quoted URIs, the rsa-sha1 signature method and the sha1 digest method, must appear
        // in the output.
        assertTrue(xml.contains("\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"")
                && xml.contains("\"http://www.w3.org/2000/09/xmldsig#sha1\""), xml);
        SignatureReport report = validate(signed);
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
    }

    @Test
    void extendsBToLt() throws Exception {
        AdesDocument signed = sign(pki.signer, SignatureLevel.B, SignaturePackaging.ENVELOPED, null, null);
        assertEquals(SignatureLevel.B, validate(signed).getDetectedLevel());

        // Extending B straight to LT yields one timestamp report and one revocation entry, checked
        // offline.
        SignatureReport report = validate(offline, service.extend(signed, SignatureLevel.LT));
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
        assertEquals(SignatureLevel.LT, report.getDetectedLevel());
        assertEquals(1, report.getTimestampReports().size());
        assertEquals(1, report.getRevocationInfos().size());
    }

    @Test
    void revokedSignerIsRefusedAtLtAndReportedAtValidation() throws Exception {
        // Signing the revoked signer at LT is refused outright.
        assertThrows(AdesException.class,
                () -> sign(pki.revokedSigner, SignatureLevel.LT, SignaturePackaging.ENVELOPED, null, null));

        // Revoked before the signature time-stamp proves the signing time.
        AdesDocument signed = sign(pki.revokedSigner, SignatureLevel.T, SignaturePackaging.ENVELOPED, null, null);
        SignatureReport report = validate(signed);
        // INVALID, not INDETERMINATE, because the timestamp fixes the time.
        assertEquals(ValidationStatus.INVALID, report.getStatus());
        assertEquals(SubIndication.CERT_REVOKED, report.getSubIndication());

        // An embedded "good" answer signed by a certificate that is no OCSP responder is no evidence.
        AdesDocument misinformed = AdesContext.initialize().xadesService(pki.misinformedVerifier(), pki.tsp)
                .extend(signed, SignatureLevel.LT);
        // Extended by a service with the misinformed verifier and then checked offline, the result
        // is REVOCATION_DATA_MISSING.
        assertEquals(SubIndication.REVOCATION_DATA_MISSING, validate(offline, misinformed).getSubIndication());

        // Without a time-stamp nothing proves the signature predates the revocation.
        report = validate(sign(pki.revokedSigner, SignatureLevel.B, SignaturePackaging.ENVELOPED, null, null));
        // Only a non-VALID status is required here, while the sub-indication REVOKED_NO_POE is
        // pinned exactly.
        assertNotEquals(ValidationStatus.VALID, report.getStatus());
        assertEquals(SubIndication.REVOKED_NO_POE, report.getSubIndication());
    }
}
