/*
 * Exercises the PAdES service on a freshly built one-page A5 PDF. It covers signing and validating
 * at B, T, LT and LTA, a visible signature on an appended page, and extension by incremental
 * update. It also covers services built without a TSP or trust anchors, a changed header byte, and
 * a revoked signer. setUp creates one service with verifier(true) and the test TSP; other tests
 * build extra services inline with padesService(null), verifier(false) or the misinformed verifier
 * to show how missing or bad sources surface. At LTA the result holds two signature reports, the
 * signer's and a document timestamp's, and the tests read them by index.
 */
package kz.gov.quaberex.ades.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.PadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.pdf.SignaturePageLayout;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PadesSignatureServiceTest {


    static TestPki pki;
    static PadesSignatureService service;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TestPki.get();
        service = AdesContext.initialize().padesService(pki.verifier(true), pki.tsp);
    }

    /**
     * Each call builds a new one-page A5 PDF in memory and returns its saved bytes, so every test
     * and every loop turn signs an unsigned document. The try-with-resources closes the PDFBox
     * document after saving, and toByteArray returns a copy that outlives it.
     */
    static AdesDocument pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A5));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return new ByteArrayDocument(out.toByteArray(), "test.pdf", MimeType.PDF);
        }
    }

    /**
     * Sets only credential and level; no packaging is set, and the dictionary entries and
     * appearance stay unset unless a test adds them.
     */
    static PadesSignatureParameters parameters(TestPki.Entity entity, SignatureLevel level) {
        PadesSignatureParameters parameters = new PadesSignatureParameters();
        parameters.setCredential(new SigningCredential(entity.key(), List.of(entity.chain())));
        parameters.setLevel(level);
        return parameters;
    }

    /** Each level validates, reports itself and carries its timestamp reports. */
    @Test
    void signsAndValidatesAtEveryLevel() throws Exception {
        // Levels are checked in rising order, each on its own fresh PDF, and each failure message
        // names its level.
        for (SignatureLevel level : List.of(SignatureLevel.B, SignatureLevel.T, SignatureLevel.LT, SignatureLevel.LTA)) {
            ValidationReport report = service.validate(service.sign(pdf(), parameters(pki.signer, level)));
            assertTrue(report.isAllValid(), level + ": " + report);
            List<SignatureReport> reports = report.getSignatureReports();
            SignatureReport signature = reports.get(0);
            assertEquals(pki.signer.cert(), signature.getSignerCertificate());
            // An LTA request is detected as LT on the signer's report, while the archival part
            // shows up as a separate document timestamp report.
            assertEquals(level == SignatureLevel.LTA ? SignatureLevel.LT : level, signature.getDetectedLevel(), level.name());
            assertEquals(level.isAtLeast(SignatureLevel.T), signature.isPoeByTimestamp(), level.name());
            // T and above carry exactly one timestamp report on the signer, and B carries none;
            // for example, LT gives isPoeByTimestamp true and one report.
            assertEquals(level.isAtLeast(SignatureLevel.T) ? 1 : 0, signature.getTimestampReports().size(), level.name());
            // Only LTA adds a second signature report.
            assertEquals(level == SignatureLevel.LTA ? 2 : 1, reports.size(), level.name());
            if (level == SignatureLevel.LTA) {
                SignatureReport documentTimestamp = reports.get(1);
                assertTrue(documentTimestamp.isDocumentTimestamp());
                assertEquals(TimestampReport.Type.DOCUMENT, documentTimestamp.getTimestampReports().get(0).getType());
                // The document timestamp is signed by the TSA certificate, not by the signer.
                assertEquals(pki.services.tsaCertificate(), documentTimestamp.getSignerCertificate());
            }
        }
    }

    /** A visible signature on a page appended for it, with the dictionary entries of the parameters. */
    @Test
    void signsVisiblyOnAppendedPage() throws Exception {
        // Appending turns the one-page PDF into two pages, and lastPageIndex counts from zero,
        // hence 1.
        byte[] pdf = SignaturePageLayout.appendSignaturePage(pdf().getBytes());
        int page = SignaturePageLayout.lastPageIndex(pdf);
        assertEquals(1, page);

        // PDFBox's designer and properties count pages from one, so they take page + 1, while
        // setVisibleSignaturePage and getPage below take the zero-based index.
        PDVisibleSignDesigner designer = new PDVisibleSignDesigner(new RandomAccessReadBuffer(pdf),
                new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), page + 1);
        PDVisibleSigProperties properties = new PDVisibleSigProperties().page(page + 1).visualSignEnabled(true)
                .setPdVisibleSignature(designer);
        // buildSignature assembles the appearance template that getVisibleSignature then streams
        // out for the parameters.
        properties.buildSignature();

        PadesSignatureParameters parameters = parameters(pki.signer, SignatureLevel.B);
        parameters.setReason("Approval");
        parameters.setLocation("Astana");
        parameters.setContactInfo("signer@example.kz");
        parameters.setSignerName("Test Signer");
        // Reserves 20000 bytes for the signature contents; the byte-range check below depends on
        // this value.
        parameters.setPreferredSignatureSize(20000);
        parameters.setVisibleSignatureTemplate(properties.getVisibleSignature().readAllBytes());
        parameters.setVisibleSignaturePage(page);
        AdesDocument signed = service.sign(new ByteArrayDocument(pdf, "test.pdf", MimeType.PDF), parameters);

        try (PDDocument document = Loader.loadPDF(signed.getBytes())) {
            assertEquals(2, document.getNumberOfPages());
            // The appended page takes the first page's media box, compared through toString.
            assertEquals(document.getPage(0).getMediaBox().toString(), document.getPage(1).getMediaBox().toString());
            PDSignature signature = document.getLastSignatureDictionary();
            assertEquals("Approval", signature.getReason());
            assertEquals("Astana", signature.getLocation());
            assertEquals("signer@example.kz", signature.getContactInfo());
            assertEquals("Test Signer", signature.getName());
            int[] range = signature.getByteRange();
            // The gap between the two signed ranges is the /Contents hex string: 20000 bytes
            // written as 40000 hex digits plus the two angle brackets, 40002 in all.
            assertEquals(2 * 20000 + 2, range[2] - range[1]);
            // The first page stays free of annotations, while the widget lands on the appended
            // page with a nonzero width.
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
            assertFalse(document.getPage(page).getAnnotations().isEmpty());
            assertTrue(document.getPage(page).getAnnotations().get(0).getRectangle().getWidth() > 0);
        }
        // The visibly signed file is validated with the same service that signed it.
        assertTrue(service.validate(signed).isAllValid());
    }

    /** B is extended to LT, then LTA; T cannot be added to a signed CMS. */
    @Test
    void extendsToLtAndLta() throws Exception {
        AdesDocument signed = service.sign(pdf(), parameters(pki.signer, SignatureLevel.B));
        // Adding T afterwards is reported as UNSUPPORTED_OPERATION, not as a parameter error.
        AdesException t = assertThrows(AdesException.class, () -> service.extend(signed, SignatureLevel.T));
        assertEquals(AdesErrorCode.UNSUPPORTED_OPERATION, t.getErrorCode());

        AdesDocument lt = service.extend(signed, SignatureLevel.LT);
        byte[] ltBytes = lt.getBytes();
        // An incremental update: the signed revision stays as it was.
        assertArrayEquals(signed.getBytes(), Arrays.copyOf(ltBytes, signed.getBytes().length));
        ValidationReport ltReport = service.validate(lt);
        assertTrue(ltReport.isAllValid(), ltReport.toString());
        // The first report, the signer's, now detects LT.
        assertEquals(SignatureLevel.LT, ltReport.getSignatureReports().get(0).getDetectedLevel());

        ValidationReport ltaReport = service.validate(service.extend(lt, SignatureLevel.LTA));
        assertTrue(ltaReport.isAllValid(), ltaReport.toString());
        // Extending to LTA adds the document timestamp as the second report, just as signing at
        // LTA does.
        assertEquals(2, ltaReport.getSignatureReports().size());
        assertTrue(ltaReport.getSignatureReports().get(1).isDocumentTimestamp());
        // Without trust anchors the document timestamp's TSA cannot be checked.
        SignatureReport unchecked = AdesContext.initialize().padesService(null)
                .validate(service.extend(lt, SignatureLevel.LTA)).getSignatureReports().get(1);
        // Only the document timestamp report, at index 1, is checked, and the service that
        // validated it was built with a null verifier.
        assertEquals(ValidationStatus.INDETERMINATE, unchecked.getStatus(), unchecked.toString());
    }

    /** Levels that need a TSA or revocation sources fail with the service's own error when they lack them. */
    @Test
    void refusesLevelsWithoutTheirSources() throws Exception {
        // The one-argument padesService gets no timestamp source here.
        PadesSignatureService withoutTsp = AdesContext.initialize().padesService(null);
        AdesException t = assertThrows(AdesException.class,
                () -> withoutTsp.sign(pdf(), parameters(pki.signer, SignatureLevel.T)));
        assertEquals(AdesErrorCode.INVALID_PARAMETER, t.getErrorCode());
        // The B signature is made by the full service; only the extension to LT runs on the
        // service without sources.
        AdesException lt = assertThrows(AdesException.class,
                () -> withoutTsp.extend(service.sign(pdf(), parameters(pki.signer, SignatureLevel.B)), SignatureLevel.LT));
        assertEquals(AdesErrorCode.INVALID_PARAMETER, lt.getErrorCode());
    }

    /** A byte changed inside the signed range breaks the signature. */
    @Test
    void refusesChangedPdf() throws Exception {
        byte[] bytes = service.sign(pdf(), parameters(pki.signer, SignatureLevel.T)).getBytes();
        // The byte range starts at offset zero, so the header lies inside the signed data.
        bytes[7]++; // the header's "%PDF-1.x" version digit
        ValidationReport report = service.validate(new ByteArrayDocument(bytes, "test.pdf", MimeType.PDF));
        assertFalse(report.isAllValid(), report.toString());
        // The first report is the signer's, and a changed signed byte shows as a cryptographic
        // failure.
        assertEquals(SubIndication.SIG_CRYPTO_FAILURE, report.getSignatureReports().get(0).getSubIndication());
    }

    /** A revoked signer: B has no proof it predates the revocation, T proves it came after, LT is not built. */
    @Test
    void revokedSigner() throws Exception {
        // At B the revoked signer is accepted when signing.
        AdesDocument signed = service.sign(pdf(), parameters(pki.revokedSigner, SignatureLevel.B));
        SignatureReport report = service.validate(signed).getSignatureReports().get(0);
        assertEquals(ValidationStatus.INDETERMINATE, report.getStatus(), report.toString());
        // INDETERMINATE, not INVALID, because nothing fixes the signing time relative to the
        // revocation.
        assertEquals(SubIndication.REVOKED_NO_POE, report.getSubIndication());

        // Extending this signature to LT throws SIGNING_FAILED.
        AdesException e = assertThrows(AdesException.class, () -> service.extend(signed, SignatureLevel.LT));
        assertEquals(AdesErrorCode.SIGNING_FAILED, e.getErrorCode());
        // An embedded "good" answer signed by a certificate that is no OCSP responder is no evidence.
        AdesDocument misinformed = AdesContext.initialize().padesService(pki.misinformedVerifier(), pki.tsp)
                .extend(signed, SignatureLevel.LT);
        // Validated by a fresh service on verifier(false) without a TSP, so only the embedded
        // answer could show the status.
        report = AdesContext.initialize().padesService(pki.verifier(false)).validate(misinformed).getSignatureReports().get(0);
        assertEquals(SubIndication.REVOCATION_DATA_MISSING, report.getSubIndication(), report.toString());

        // A timestamp proves the signature came after the revocation.
        report = service.validate(service.sign(pdf(), parameters(pki.revokedSigner, SignatureLevel.T))).getSignatureReports().get(0);
        assertEquals(ValidationStatus.INVALID, report.getStatus(), report.toString());
        assertEquals(SubIndication.CERT_REVOKED, report.getSubIndication());
    }
}
