/*
 * Drives the CAdES service through signing, extending, co-signing and validating against one
 * shared test PKI. It covers enveloping and detached packaging at levels B, T, LT and LTA, as well
 * as tampered content and a revoked signer. setUp builds two services over the same timestamp
 * source. Tests sign and extend with the main service and mostly validate LT and LTA output with
 * offline, which shows that the needed data was embedded. The helpers build parameters from a test
 * entity's key and chain, wrap raw bytes as a document, pull out a lone signature report, and
 * check its status, level and ordered timestamp types; indexOf tells whether the content bytes sit
 * inside an encoding.
 */
package kz.gov.quaberex.ades.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;

class CadesSignatureServiceTest {

    /**
     * Plain ASCII bytes that indexOf searches for: they must appear unchanged inside an enveloping
     * CMS and be absent from a detached one.
     */
    private static final byte[] CONTENT = "content to sign".getBytes(StandardCharsets.UTF_8);

    private static TestPki pki;
    private static CadesSignatureService service;
    /** Trusts the test CA but fetches no revocation data: LT and LTA must carry their own. */
    private static CadesSignatureService offline;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TestPki.get();
        // Built with verifier(true), the counterpart of offline; every test signs and extends with
        // it, and it validates the B and T results.
        service = AdesContext.initialize().cadesService(pki.verifier(true), pki.tsp);
        offline = AdesContext.initialize().cadesService(pki.verifier(false), pki.tsp);
    }

    /**
     * Sets only credential, level and packaging. A null packaging is passed on as is, and the
     * tests that pass null get a CMS with the content inside, as the first test checks through
     * MimeType.CMS and indexOf.
     */
    private static CadesSignatureParameters parameters(TestPki.Entity entity, SignatureLevel level,
                                                       SignaturePackaging packaging) {
        CadesSignatureParameters params = new CadesSignatureParameters();
        params.setCredential(new SigningCredential(entity.key(), List.of(entity.chain())));
        params.setLevel(level);
        params.setPackaging(packaging);
        return params;
    }

    private static AdesDocument content(byte[] bytes) {
        // The document carries a null mime type, so validate calls on it, including the one on the
        // tampered signature bytes, get no format hint from the mime type.
        return new ByteArrayDocument(bytes, "data.bin", null);
    }

    private static SignatureReport single(ValidationReport report) {
        // Fails the test unless exactly one signature report exists, so co-signed results are read
        // through getSignatureReports instead.
        assertEquals(1, report.getSignatureReports().size());
        return report.getSignatureReports().get(0);
    }

    private static void assertValid(SignatureReport report, SignatureLevel level, TimestampReport.Type... timestamps) {
        // The report's toString is the failure message, so a wrong status prints the whole report.
        assertEquals(ValidationStatus.VALID, report.getStatus(), report.toString());
        assertEquals(level, report.getDetectedLevel());
        // Compares timestamp types as an ordered list: passing no types asserts there are none, as
        // for level B, while LTA expects SIGNATURE before ARCHIVE.
        assertEquals(List.of(timestamps), report.getTimestampReports().stream().map(TimestampReport::getType).toList());
    }

    @Test
    void envelopingBValidatesAndTamperedContentIsRefused() throws Exception {
        AdesDocument signed = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.B, null));
        assertEquals(MimeType.CMS, signed.getMimeType());
        SignatureReport report = single(service.validate(signed));
        assertValid(report, SignatureLevel.B);
        assertEquals(pki.signer.cert(), report.getSignerCertificate());

        // The copy keeps the flip from touching whatever array the signed document holds.
        byte[] bytes = signed.getBytes().clone();
        // If the content were not embedded verbatim, at would be -1 and the next line would throw
        // ArrayIndexOutOfBoundsException.
        int at = indexOf(bytes, CONTENT);
        // XOR with 1 flips the lowest bit of the first content byte, turning 'c' (0x63) into 'b'
        // (0x62), so the signed digest no longer matches.
        bytes[at] ^= 1;
        SignatureReport tampered = single(service.validate(content(bytes)));
        assertEquals(ValidationStatus.INVALID, tampered.getStatus(), tampered.toString());
        assertEquals(SubIndication.SIG_CRYPTO_FAILURE, tampered.getSubIndication());
    }

    @Test
    void detachedLtaValidatesOnlyWithItsContent() throws Exception {
        AdesDocument signature = service.sign(content(CONTENT),
                parameters(pki.signer, SignatureLevel.LTA, SignaturePackaging.DETACHED));
        // -1 shows the detached signature carries no copy of the content.
        assertEquals(-1, indexOf(signature.getBytes(), CONTENT));

        // The detached content goes in as the second argument of validate.
        assertValid(single(offline.validate(signature, content(CONTENT))), SignatureLevel.LTA,
                TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
        // Validation against different content yields an INVALID report rather than an exception.
        SignatureReport other = single(offline.validate(signature, content("other".getBytes(StandardCharsets.UTF_8))));
        assertEquals(ValidationStatus.INVALID, other.getStatus());
        // Leaving the content out entirely is a parameter error thrown by validate, not a report.
        assertEquals(AdesErrorCode.INVALID_PARAMETER,
                assertThrows(AdesException.class, () -> service.validate(signature)).getErrorCode());

        // The archive timestamp covers the content, so extending to LTA takes it.
        AdesDocument detachedB = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.B, SignaturePackaging.DETACHED));
        // Extending a detached B signature to LTA without its content fails the same way.
        assertEquals(AdesErrorCode.INVALID_PARAMETER,
                assertThrows(AdesException.class, () -> service.extend(detachedB, SignatureLevel.LTA)).getErrorCode());
        assertValid(single(offline.validate(service.extend(detachedB, content(CONTENT), SignatureLevel.LTA), content(CONTENT))),
                SignatureLevel.LTA, TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
    }

    @Test
    void extendRaisesBToTThenLtThenLta() throws Exception {
        AdesDocument signed = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.B, null));

        // Each extend returns a new document; signed, t and lt stay usable, which the last
        // assertion relies on when it extends signed again.
        AdesDocument t = service.extend(signed, SignatureLevel.T);
        SignatureReport report = single(service.validate(t));
        assertValid(report, SignatureLevel.T, TimestampReport.Type.SIGNATURE);
        // The signature timestamp gives proof of existence, reported by isPoeByTimestamp.
        assertTrue(report.isPoeByTimestamp());

        AdesDocument lt = service.extend(t, SignatureLevel.LT);
        // LT adds no timestamp type; only the detected level moves on from T.
        assertValid(single(offline.validate(lt)), SignatureLevel.LT, TimestampReport.Type.SIGNATURE);

        // LTA adds an ARCHIVE timestamp after the existing SIGNATURE one.
        AdesDocument lta = service.extend(lt, SignatureLevel.LTA);
        assertValid(single(offline.validate(lta)), SignatureLevel.LTA,
                TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
        // LTA straight from B takes every step
        assertValid(single(offline.validate(service.extend(signed, SignatureLevel.LTA))), SignatureLevel.LTA,
                TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
    }

    @Test
    void coSignAddsASignerToEnvelopingAndDetached() throws Exception {
        // A second signer issued by the test PKI, with digitalSignature and nonRepudiation
        // combined by bitwise OR, two extended purposes and the signing policy.
        TestPki.Entity second = pki.entity("CN=Second Signer, SERIALNUMBER=IIN111111111111, C=KZ",
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                new String[] {TestPki.EMAIL_PROTECTION, TestPki.INDIVIDUAL}, TestPki.SIGNING_POLICY);

        AdesDocument signed = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.T, null));
        // The first signer was signed at T, yet both reports come out LTA, so co-signing at LTA
        // raises the existing signer as well.
        AdesDocument coSigned = service.coSign(signed, parameters(second, SignatureLevel.LTA, null));
        ValidationReport report = offline.validate(coSigned);
        assertEquals(2, report.getSignatureReports().size());
        for (SignatureReport each : report.getSignatureReports()) {
            assertValid(each, SignatureLevel.LTA, TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
        }
        // An LT signer co-signed at LT: the new signer gets its own validation data.
        AdesDocument lt = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.LT, null));
        ValidationReport ltReport = offline.validate(service.coSign(lt, parameters(second, SignatureLevel.LT, null)));
        assertEquals(2, ltReport.getSignatureReports().size());
        for (SignatureReport each : ltReport.getSignatureReports()) {
            assertValid(each, SignatureLevel.LT, TimestampReport.Type.SIGNATURE);
        }
        // The OCSP answers that an LTA signer's archive timestamp covers stay when another signs.
        AdesDocument lta = service.sign(content(CONTENT), parameters(pki.signer, SignatureLevel.LTA, null));
        // Only the original signer's report is asserted; the certificate check skips the new B
        // signer.
        for (SignatureReport each : offline.validate(service.coSign(lta, parameters(second, SignatureLevel.B, null))).getSignatureReports()) {
            if (pki.signer.cert().equals(each.getSignerCertificate())) {
                assertValid(each, SignatureLevel.LTA, TimestampReport.Type.SIGNATURE, TimestampReport.Type.ARCHIVE);
            }
        }

        AdesDocument detached = service.sign(content(CONTENT),
                parameters(pki.signer, SignatureLevel.B, SignaturePackaging.DETACHED));
        CadesSignatureParameters params = parameters(second, SignatureLevel.B, null);
        // A detached signature cannot be co-signed without its content, giving INVALID_PARAMETER.
        assertEquals(AdesErrorCode.INVALID_PARAMETER,
                assertThrows(AdesException.class, () -> service.coSign(detached, params)).getErrorCode());
        // With the content passed, the result stays detached, as the indexOf check shows, and both
        // signers validate when the content is supplied.
        AdesDocument both = service.coSign(detached, content(CONTENT), params);
        assertEquals(-1, indexOf(both.getBytes(), CONTENT));
        ValidationReport bothReport = service.validate(both, content(CONTENT));
        assertEquals(2, bothReport.getSignatureReports().size());
        assertTrue(bothReport.isAllValid(), bothReport.toString());
    }

    @Test
    void revokedSignerIsRefusedAtLtAndReportedAtValidation() throws Exception {
        // Signing at LT refuses a revoked certificate outright, with a message containing
        // "revoked".
        AdesException refused = assertThrows(AdesException.class, () -> service.sign(content(CONTENT),
                parameters(pki.revokedSigner, SignatureLevel.LT, null)));
        assertTrue(refused.getMessage().contains("revoked"), refused.getMessage());

        // At T the same revoked signer is accepted, and validation then reports INVALID with
        // CERT_REVOKED.
        AdesDocument signed = service.sign(content(CONTENT), parameters(pki.revokedSigner, SignatureLevel.T, null));
        SignatureReport report = single(service.validate(signed));
        assertEquals(ValidationStatus.INVALID, report.getStatus(), report.toString());
        assertEquals(SubIndication.CERT_REVOKED, report.getSubIndication());

        // An embedded "good" answer signed by a certificate that is no OCSP responder is no evidence.
        AdesDocument misinformed = AdesContext.initialize().cadesService(pki.misinformedVerifier(), pki.tsp)
                .extend(signed, SignatureLevel.LT);
        // Validated offline, the embedded misinformed answer counts for nothing and the revocation
        // data is reported missing.
        assertEquals(SubIndication.REVOCATION_DATA_MISSING, single(offline.validate(misinformed)).getSubIndication());
    }

    /**
     * Naive search for the first occurrence of part in data, returning its start index or -1. The
     * outer bound stops once part no longer fits, so reads stay in range, and the labelled
     * continue moves to the next start at the first mismatch. Example: data "xabc" with part "bc"
     * fails at i = 0 and 1 and returns 2. An empty part returns 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
