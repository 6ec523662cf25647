/*
 * Produces and checks PAdES signatures on PDF bytes, using PDFBox incremental saves and the kalkan
 * CMS, OCSP and TSP classes. Signing embeds a detached CMS over the PDF byte range; PDFBox asks
 * for it through a callback while the PDF is saved. For LT the signature is followed by a /DSS
 * update, and for LTA also by a /DocTimeStamp update and a second /DSS update. Each of these steps
 * reloads the bytes that the previous step returned. Validation loads the PDF once, reads the /DSS
 * revocation data and certificates, and builds one report per signature dictionary. The provider,
 * verifier and TSP source are the only shared state, and they are fixed at construction.
 */
package kz.gov.quaberex.ades.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kz.gov.quaberex.ades.algorithm.DigestAlgorithm;
import kz.gov.quaberex.ades.algorithm.SignatureAlgorithm;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.CrlToken;
import kz.gov.quaberex.ades.cert.OcspToken;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.cert.RevocationToken;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.PadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.tsp.Timestamps;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.ades.validation.CertPathValidator;
import kz.gov.quaberex.ades.validation.Check;
import kz.gov.quaberex.ades.validation.RevocationInfo;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.cms.CMSAttributes;
import kz.gov.quaberex.kalkan.asn1.cms.Time;
import kz.gov.quaberex.kalkan.asn1.ess.ESSCertIDv2;
import kz.gov.quaberex.kalkan.asn1.ess.SigningCertificateV2;
import kz.gov.quaberex.kalkan.asn1.ocsp.BasicOCSPResponse;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPResponse;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPResponseStatus;
import kz.gov.quaberex.kalkan.asn1.ocsp.ResponseBytes;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PAdES signature service (документы Adobe PDF).
 *
 * <h2>Профили подписи</h2>
 * <p>Подпись — CMS ETSI.CAdES.detached в PDF-объекте {@code /Contents}, покрывающий
 * байтовый диапазон документа (кроме области самого {@code /Contents}). Поэтому CMS
 * всегда строится с detached-контентом, а
 * {@link DocumentSignatureService#validate(AdesDocument, AdesDocument)} — неподдерживаемая
 * операция.
 *
 * <ul>
 *   <li><b>B / T</b> — addSignature (PAdES-B); при T добавляется RFC 3161 signature
 *       timestamp атрибутом {@code id-aa-signatureTimeStampToken} внутрь CMS.</li>
 *   <li><b>LT</b> — в документ добавляется document security store {@code /DSS} с
 *       сертификатами и найденными данными отзыва (CRL/OCSP), через инкрементальное
 *       обновление PDF.</li>
 *   <li><b>LTA</b> — после {@code /DSS} добавляется штамп на весь документ
 *       ({@code /DocTimeStamp}, ETSI.RFC3161, покрывает {@code /DSS}), затем второй
 *       инкрементальный апдейт с расширенным {@code /DSS} (материал для таймстампов).</li>
 * </ul>
 */
public class PadesSignatureService implements DocumentSignatureService<PadesSignatureParameters> {

    /**
     * Used only to log auxiliary validation material that could not be read or chained; those
     * failures never stop the /DSS from being written.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PadesSignatureService.class);

    /**
     * CertStore type name for the in-memory stores built from certificate collections, both when a
     * CMS is generated and when its certificates are read back.
     */
    private static final String COLLECTION = "Collection";

    /**
     * PDF name keys of the document security store. The plural keys (Certs, CRLs, OCSPs) sit in
     * /DSS itself; the singular keys (Cert, CRL, OCSP) sit in each per-signature /VRI entry.
     */
    private static final COSName DSS = COSName.getPDFName("DSS");
    private static final COSName VRI = COSName.getPDFName("VRI");
    private static final COSName CERTS = COSName.getPDFName("Certs");
    private static final COSName CRLS = COSName.getPDFName("CRLs");
    private static final COSName OCSPS = COSName.getPDFName("OCSPs");
    private static final COSName CERT = COSName.getPDFName("Cert");
    private static final COSName CRL = COSName.getPDFName("CRL");
    private static final COSName OCSP = COSName.getPDFName("OCSP");
    /**
     * /Type value that marks a document timestamp dictionary; validate uses it to route a
     * dictionary to the timestamp check instead of the CMS signature check.
     */
    private static final COSName DOC_TIME_STAMP = COSName.getPDFName("DocTimeStamp");
    private static final COSName ETSI_RFC3161 = COSName.getPDFName("ETSI.RFC3161");

    /**
     * Provider for message digests, CMS generation and parsing, certificate factories and
     * CertStores; it is passed either as the object or by its name.
     */
    protected final Provider provider;
    /**
     * May be null. Operations that need it either throw INVALID_PARAMETER (LT and LTA signing) or
     * produce an INDETERMINATE report (validation without trust anchors).
     */
    protected final CertificateVerifier certificateVerifier;
    /**
     * May be null. addTimestamp and addDocumentTimestamp check it before use and throw
     * INVALID_PARAMETER, so B-level signing and pure validation run without a TSA.
     */
    protected final TspSource tspSource;

    /**
     * Only the provider is mandatory. With null verifier and TSP source the service can still sign
     * at level B and validate, with reduced checks.
     */
    public PadesSignatureService(Provider provider, CertificateVerifier certificateVerifier, TspSource tspSource) {
        this.provider = Objects.requireNonNull(provider, "provider");
        this.certificateVerifier = certificateVerifier;
        this.tspSource = tspSource;
    }

    @Override
    public AdesDocument sign(AdesDocument document, PadesSignatureParameters parameters) throws AdesException {
        SigningCredential credential = parameters.getCredential();
        if (credential == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "Signing credential is required");
        }
        // The end-entity certificate is checked here, before the PDF is loaded and before any TSA
        // or revocation request is made.
        if (parameters.getCertificateConstraints() != null) {
            parameters.getCertificateConstraints().requireSatisfiedBy(credential.getEndEntityCertificate());
        }
        SignatureLevel level = parameters.getLevel();
        // An explicitly configured algorithm takes precedence; otherwise the credential chooses
        // one that matches its key.
        SignatureAlgorithm algorithm = parameters.getSignatureAlgorithm() != null
                ? parameters.getSignatureAlgorithm() : credential.resolveSignatureAlgorithm();

        byte[] signedPdf = embedSignature(readBytes(document), credential, algorithm,
                cmsLevel(level), parameters);
        signedPdf = applyLongTerm(signedPdf, level);
        return new ByteArrayDocument(signedPdf, document.getName(), MimeType.PDF);
    }

    @Override
    public AdesDocument extend(AdesDocument signedDocument, SignatureLevel targetLevel) throws AdesException {
        if (!targetLevel.isAtLeast(SignatureLevel.LT)) {
            throw new AdesException(AdesErrorCode.UNSUPPORTED_OPERATION,
                    "PAdES extension supports LT and LTA; choose B or T at signing time");
        }
        byte[] extended = applyLongTerm(readBytes(signedDocument), targetLevel);
        return new ByteArrayDocument(extended, signedDocument.getName(), MimeType.PDF);
    }

    /** Применяет профили LT/LTA поверх готовой ОЦП. */
    private byte[] applyLongTerm(byte[] signedPdf, SignatureLevel level) throws AdesException {
        if (!level.isAtLeast(SignatureLevel.LT)) {
            return signedPdf;
        }
        byte[] result = addDocumentSecurityStore(signedPdf);
        if (level.isAtLeast(SignatureLevel.LTA)) {
            // сначала штамп (он покрывает свежий /DSS), затем /DSS со значениями штампа
            result = addDocumentTimestamp(result);
            // This second pass also meets the new /DocTimeStamp dictionary, whose /Contents is the
            // timestamp token's CMS. Its TSA chain therefore gets its own /VRI entry, with the
            // current time as reference, because no sign date is set on that dictionary.
            result = addDocumentSecurityStore(result);
        }
        return result;
    }

    /** PAdES-T — это signature timestamp под CMS, т.е. уровень B-CMS с таймстампом. */
    private static SignatureLevel cmsLevel(SignatureLevel level) {
        return level.isAtLeast(SignatureLevel.T) ? SignatureLevel.T : SignatureLevel.B;
    }

    /**
     * Builds the signature dictionary and registers the CmsSigner callback. PDFBox reserves
     * /Contents, fixes the byte range, and only calls CmsSigner.sign during saveIncremental, so
     * the CMS is built there. The three addSignature branches differ only in the options passed:
     * template plus size, size alone, or PDFBox defaults.
     */
    private byte[] embedSignature(byte[] pdf, SigningCredential credential, SignatureAlgorithm algorithm,
                                  SignatureLevel cmsLevel, PadesSignatureParameters parameters) throws AdesException {
        SignatureOptions options = null;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            // Becomes /M. addDocumentSecurityStore later uses it as the revocation reference time,
            // and validation uses it as the claimed signing time.
            signature.setSignDate(Calendar.getInstance());
            applyMetadata(signature, credential, parameters);

            CmsSigner cmsSigner = new CmsSigner(credential, algorithm, cmsLevel);
            if (parameters.getVisibleSignatureTemplate() != null) {
                options = new SignatureOptions();
                options.setVisualSignature(new ByteArrayInputStream(parameters.getVisibleSignatureTemplate()));
                options.setPage(parameters.getVisibleSignaturePage());
                // A size of zero or less leaves the /Contents reservation to PDFBox.
                if (parameters.getPreferredSignatureSize() > 0) {
                    options.setPreferredSignatureSize(parameters.getPreferredSignatureSize());
                }
                document.addSignature(signature, cmsSigner, options);
            } else if (parameters.getPreferredSignatureSize() > 0) {
                options = new SignatureOptions();
                options.setPreferredSignatureSize(parameters.getPreferredSignatureSize());
                document.addSignature(signature, cmsSigner, options);
            } else {
                document.addSignature(signature, cmsSigner);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                document.saveIncremental(out);
            } catch (IOException e) {
                // saveIncremental calls sign, so a signing failure arrives here as its IOException.
                if (cmsSigner.failure != null) {
                    // Rethrowing the stored exception keeps its original error code, for example
                    // INVALID_PARAMETER when the TspSource is missing for level T, rather than the
                    // generic SIGNING_FAILED used for the wrapping IOException below.
                    throw cmsSigner.failure;
                }
                throw e;
            }
            return out.toByteArray();
        } catch (AdesException e) {
            throw e;
        } catch (IOException e) {
            // Load and save errors that did not come from the signer are reported as
            // SIGNING_FAILED.
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "PDF signing failed", e);
        } finally {
            // options stays null when neither a template nor a size was given, and closeQuietly
            // accepts that.
            closeQuietly(options);
        }
    }

    private void applyMetadata(PDSignature signature, SigningCredential credential,
                               PadesSignatureParameters parameters) {
        // Without an explicit signer name, the subject DN of the end-entity certificate, as
        // returned by X500Principal.getName, is used. The other three fields are set only when
        // provided, so absent values leave no empty entries.
        String name = parameters.getSignerName() != null ? parameters.getSignerName()
                : credential.getEndEntityCertificate().getSubjectX500Principal().getName();
        signature.setName(name);
        if (parameters.getReason() != null) signature.setReason(parameters.getReason());
        if (parameters.getLocation() != null) signature.setLocation(parameters.getLocation());
        if (parameters.getContactInfo() != null) signature.setContactInfo(parameters.getContactInfo());
    }

    /** Строит detached-CMS по байтовому диапазону PDF. */
    private final class CmsSigner implements SignatureInterface {

        private final SigningCredential credential;
        private final SignatureAlgorithm algorithm;
        private final SignatureLevel level;
        /**
         * Set only when building the CMS throws an AdesException. It stays null when signing
         * succeeded or failed for another reason.
         */
        private AdesException failure;

        CmsSigner(SigningCredential credential, SignatureAlgorithm algorithm, SignatureLevel level) {
            this.credential = credential;
            this.algorithm = algorithm;
            this.level = level;
        }

        @Override
        public byte[] sign(InputStream content) throws IOException {
            try {
                return buildDetachedCms(credential, algorithm, level, readAll(content));
            } catch (AdesException e) {
                failure = e;
                throw new IOException("CMS signing failed", e);
            }
        }
    }

    /**
     * Adds one signer with the algorithm's digest OID and a signed signing-certificate-v2
     * attribute, and embeds the full credential chain. The CMS is generated without encapsulated
     * content; from level T upward a signature timestamp is attached as an unsigned attribute. Any
     * other exception becomes SIGNING_FAILED.
     */
    private byte[] buildDetachedCms(SigningCredential credential, SignatureAlgorithm algorithm,
                                    SignatureLevel level, byte[] signedContent) throws AdesException {
        try {
            X509Certificate certificate = credential.getEndEntityCertificate();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSigner(credential.getPrivateKey(), certificate,
                    algorithm.getDigestAlgorithm().getOid(),
                    signingCertificateAttributes(certificate), null);
            // The embedded chain later seeds the chain-building pool in collectValidationMaterial
            // and validateSigner.
            generator.addCertificatesAndCRLs(CertStore.getInstance(COLLECTION,
                    new CollectionCertStoreParameters(credential.getCertificateChain()), provider));

            // false keeps the byte range out of the CMS: the signature covers it, but the PDF
            // carries it outside /Contents.
            CMSSignedData cms = generator.generate(new CMSProcessableByteArray(signedContent), false,
                    provider.getName());
            if (level.isAtLeast(SignatureLevel.T)) {
                cms = addTimestamp(cms);
            }
            return cms.getEncoded();
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    /** Подписанный атрибут RFC 5035 signing-certificate-v2 (SHA-256 сертификата подписанта). */
    private AttributeTable signingCertificateAttributes(X509Certificate certificate) throws AdesException {
        try {
            byte[] certHash = MessageDigest.getInstance("SHA-256", provider)
                    .digest(certificate.getEncoded());
            SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2[]{
                    new ESSCertIDv2(null, certHash)});
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(signingCertificate));
            Hashtable<DERObjectIdentifier, Attribute> table = new Hashtable<>();
            table.put(attribute.getAttrType(), attribute);
            return new AttributeTable(table);
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    /**
     * For each signer, asks the TSA for a token over that signer's signature value and stores it
     * as the only unsigned attribute, replacing any earlier unsigned attributes. A new CMS is
     * returned with the updated signers. Failures other than AdesException become
     * TIMESTAMP_FAILED.
     */
    private CMSSignedData addTimestamp(CMSSignedData cms) throws AdesException {
        if (tspSource == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "PAdES-T requires a TspSource");
        }
        try {
            List<SignerInformation> updated = new ArrayList<>();
            for (SignerInformation signer : signers(cms)) {
                // The preferred digest is read for every signer. A null preference falls back to
                // SHA-256, the same rule DocTimestampSigner uses.
                DigestAlgorithm digestAlgorithm = tspSource.getPreferredDigestAlgorithm();
                if (digestAlgorithm == null) {
                    digestAlgorithm = DigestAlgorithm.SHA256;
                }
                // The imprint covers the signature value, not the PDF. verifyTimestamp later
                // checks it against signer.getSignature() in the same way.
                byte[] imprint = digestAlgorithm.digest(signer.getSignature(), provider.getName());
                TimeStampToken token = tspSource.getTimeStamp(digestAlgorithm, imprint);
                Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(ASN1Object.fromByteArray(token.getEncoded())));
                Hashtable<DERObjectIdentifier, Attribute> table = new Hashtable<>();
                table.put(attribute.getAttrType(), attribute);
                updated.add(SignerInformation.replaceUnsignedAttributes(signer,
                        new AttributeTable(table)));
            }
            return CMSSignedData.replaceSigners(cms, new SignerInformationStore(updated));
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, e);
        }
    }

    /**
     * PAdES-LT: записывает {@code /DSS} новым инкрементальным обновлением. Материал
     * собирается заново по всем подписям документа; у каждой ОЦП свой ключ {@code /VRI}
     * ({@link #vriKey}).
     */
    private byte[] addDocumentSecurityStore(byte[] signedPdf) throws AdesException {
        if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                    "PAdES-LT requires a CertificateVerifier with trust anchors");
        }
        if (!certificateVerifier.hasRevocationSources()) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                    "PAdES-LT requires CRL and/or OCSP sources");
        }
        try (PDDocument document = Loader.loadPDF(signedPdf)) {
            Set<X509Certificate> allCertificates = new LinkedHashSet<>();
            Set<RevocationToken> allRevocation = new LinkedHashSet<>();
            Map<String, ValidationMaterial> vriByKey = new LinkedHashMap<>();

            for (PDSignature signature : document.getSignatureDictionaries()) {
                byte[] cmsBytes = signature.getContents(signedPdf);
                if (cmsBytes == null) {
                    // Such a dictionary contributes nothing to /DSS or /VRI.
                    continue; // подпись без /Contents — пропускаем
                }
                // The /M date, when present, is the time at which revocation data must be valid;
                // otherwise the current time is used.
                Date referenceTime = signature.getSignDate() != null
                        ? signature.getSignDate().getTime() : new Date();
                ValidationMaterial material = collectValidationMaterial(cmsBytes, referenceTime);
                allCertificates.addAll(material.certificates);
                allRevocation.addAll(material.revocation);
                vriByKey.put(vriKey(cmsBytes), material);
            }

            // The catalog's /DSS is replaced by a fresh dictionary built only from this run's
            // material, so content from an earlier /DSS survives only if it is collected again.
            writeDss(document, allCertificates, allRevocation, vriByKey);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return out.toByteArray();
        } catch (AdesException e) {
            throw e;
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot add /DSS document security store", e);
        }
    }

    /** Сертификаты и данные отзыва одной подписи для размещения в {@code /VRI}. */
    private static final class ValidationMaterial {
        final Set<X509Certificate> certificates = new LinkedHashSet<>();
        final Set<RevocationToken> revocation = new LinkedHashSet<>();
    }

    /**
     * Собирает цепочки и данные отзыва для подписантов CMS, затем — для вспомогательных
     * сертификатов (TSA штампа подписи, OCSP-ответчики); сбои по последним только
     * логируются.
     */
    private ValidationMaterial collectValidationMaterial(byte[] cmsBytes, Date referenceTime) throws AdesException {
        try {
            CMSSignedData cms = new CMSSignedData(cmsBytes);
            CertStore certStore = cms.getCertificatesAndCRLs(COLLECTION, provider.getName());
            ValidationMaterial material = new ValidationMaterial();
            Set<X509Certificate> pool = new LinkedHashSet<>(embeddedCertificates(certStore));
            Set<X509Certificate> visited = new HashSet<>();
            Deque<X509Certificate> auxLeaves = new ArrayDeque<>();

            for (SignerInformation signer : signers(cms)) {
                // A CMS whose signer certificate is not embedded cannot be chained, so collection
                // stops with FORMAT_FAILURE.
                X509Certificate signerCertificate = findCertificate(certStore, signer.getSID());
                if (signerCertificate == null) {
                    throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Signer certificate not embedded in CMS");
                }
                processChain(signerCertificate, pool, referenceTime, material, auxLeaves, visited, true);
                TimeStampToken token = extractTimestampToken(signer);
                if (token != null) {
                    seedTimestampAuthority(token, pool, material, auxLeaves);
                }
            }

            // processChain may append more OCSP responders while the queue is drained. A leaf
            // queued twice is skipped once it has been visited.
            while (!auxLeaves.isEmpty()) {
                X509Certificate leaf = auxLeaves.poll();
                if (visited.contains(leaf)) {
                    continue;
                }
                try {
                    processChain(leaf, pool, referenceTime, material, auxLeaves, visited, false);
                } catch (AdesException e) {
                    LOG.warn("Skipping auxiliary validation material for {}: {}", leaf.getSubjectX500Principal(),
                            e.getMessage());
                }
            }
            return material;
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot collect validation material", e);
        }
    }

    /**
     * Строит цепочку от {@code leaf} и запрашивает отзыв для каждого её сертификата.
     *
     * @param fatal {@code false} для вспомогательных листьев: отсутствие или отозванность
     *              их данных не прерывает сборку, токен просто не добавляется.
     */
    private void processChain(X509Certificate leaf, Set<X509Certificate> pool, Date referenceTime,
                              ValidationMaterial material, Deque<X509Certificate> auxLeaves,
                              Set<X509Certificate> visited, boolean fatal) throws AdesException {
        visited.add(leaf);
        List<X509Certificate> chain = certificateVerifier.buildChain(leaf, pool, referenceTime);
        material.certificates.addAll(chain);
        pool.addAll(chain);

        for (int i = 0; i < chain.size(); i++) {
            X509Certificate certificate = chain.get(i);
            if (isSelfIssued(certificate) || CertPathValidator.hasOcspNoCheck(certificate)) {
                continue;
            }
            // When the chain ends in a certificate that is not self-issued, that last certificate
            // is passed as its own issuer.
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : certificate;

            RevocationToken token = certificateVerifier.getRevocationToken(certificate, issuer, referenceTime);
            if (token == null) {
                if (fatal) {
                    throw new AdesException(AdesErrorCode.REVOCATION_DATA_MISSING,
                            "No revocation data covering " + referenceTime + " for "
                                    + certificate.getSubjectX500Principal());
                }
                continue;
            }
            // Tokens with any status other than REVOKED are kept, so both GOOD and UNKNOWN answers
            // reach /DSS.
            if (token.getStatus(certificate) == RevocationStatus.REVOKED) {
                if (fatal) {
                    throw new AdesException(AdesErrorCode.SIGNING_FAILED,
                            "Certificate is revoked: " + certificate.getSubjectX500Principal());
                }
                continue;
            }
            material.revocation.add(token);
            // The responder that signed an OCSP answer may need its own chain and revocation data,
            // so its certificates are queued as auxiliary leaves.
            if (token instanceof OcspToken) {
                seedOcspResponder((OcspToken) token, pool, material, auxLeaves, visited);
            }
        }
    }

    /** Добавляет сертификаты из токена штампа и ставит сертификат TSA в очередь. */
    private void seedTimestampAuthority(TimeStampToken token, Set<X509Certificate> pool,
                                        ValidationMaterial material, Deque<X509Certificate> auxLeaves) {
        try {
            CertStore tokenStore = token.getCertificatesAndCRLs(COLLECTION, provider.getName());
            for (Certificate certificate : tokenStore.getCertificates(null)) {
                if (certificate instanceof X509Certificate) {
                    pool.add((X509Certificate) certificate);
                    material.certificates.add((X509Certificate) certificate);
                }
            }
            X509Certificate tsa = findCertificate(tokenStore, token.getSID());
            if (tsa != null) {
                auxLeaves.add(tsa);
            }
        } catch (Exception e) {
            LOG.warn("Cannot read timestamp authority certificates: {}", e.getMessage());
        }
    }

    /** OCSP-ответ может нести сертификат ответчика вне цепочки подписанта. */
    private void seedOcspResponder(OcspToken token, Set<X509Certificate> pool, ValidationMaterial material,
                                   Deque<X509Certificate> auxLeaves, Set<X509Certificate> visited) {
        try {
            X509Certificate[] responderCerts = token.getBasicResponse().getCerts(provider.getName());
            // A response without embedded certificates adds nothing and queues nothing.
            if (responderCerts == null) {
                return;
            }
            for (X509Certificate responder : responderCerts) {
                pool.add(responder);
                material.certificates.add(responder);
                if (!visited.contains(responder)) {
                    auxLeaves.add(responder);
                }
            }
        } catch (Exception e) {
            LOG.warn("Cannot read OCSP responder certificates: {}", e.getMessage());
        }
    }

    /**
     * Writes one stream per distinct certificate and token. The /VRI arrays point to those same
     * stream objects, so each blob is stored once. Tokens are split by type: CrlToken goes to CRL
     * streams and every other token is written as a full OCSPResponse.
     */
    private void writeDss(PDDocument document, Set<X509Certificate> certificates,
                          Set<RevocationToken> revocation, Map<String, ValidationMaterial> vriByKey)
            throws AdesException {
        try {
            COSDictionary catalog = document.getDocumentCatalog().getCOSObject();

            Map<X509Certificate, COSStream> certStreams = new LinkedHashMap<>();
            for (X509Certificate certificate : certificates) {
                certStreams.put(certificate, stream(document, certificate.getEncoded()));
            }
            Map<RevocationToken, COSStream> crlStreams = new LinkedHashMap<>();
            Map<RevocationToken, COSStream> ocspStreams = new LinkedHashMap<>();
            for (RevocationToken token : revocation) {
                if (token instanceof CrlToken) {
                    crlStreams.put(token, stream(document, token.getEncoded()));
                } else {
                    ocspStreams.put(token, stream(document, ocspResponseEncoded((OcspToken) token)));
                }
            }

            COSDictionary dss = new COSDictionary();
            dss.setItem(COSName.TYPE, DSS);
            // /Certs is always written, even when empty; /CRLs and /OCSPs are written only when
            // they have entries.
            dss.setItem(CERTS, arrayOf(certStreams.values()));
            if (!crlStreams.isEmpty()) {
                dss.setItem(CRLS, arrayOf(crlStreams.values()));
            }
            if (!ocspStreams.isEmpty()) {
                dss.setItem(OCSPS, arrayOf(ocspStreams.values()));
            }

            COSDictionary vri = new COSDictionary();
            for (Map.Entry<String, ValidationMaterial> entry : vriByKey.entrySet()) {
                ValidationMaterial material = entry.getValue();
                COSDictionary vriEntry = new COSDictionary();
                vriEntry.setItem(CERT, arrayOfCerts(material.certificates, certStreams));
                // Filtering the signature's mixed revocation set through the CRL map and then the
                // OCSP map is what splits it into the two /VRI arrays.
                COSArray crls = arrayOfTokens(material.revocation, crlStreams);
                if (crls.size() > 0) {
                    vriEntry.setItem(CRL, crls);
                }
                COSArray ocsps = arrayOfTokens(material.revocation, ocspStreams);
                if (ocsps.size() > 0) {
                    vriEntry.setItem(OCSP, ocsps);
                }
                // saveIncremental writes only objects flagged for update, so every new dictionary
                // and the catalog must be marked, or /DSS would be left out of the appended
                // section.
                vriEntry.setNeedToBeUpdated(true);
                // The key becomes a PDF name of 40 uppercase hex digits produced by vriKey.
                vri.setItem(COSName.getPDFName(entry.getKey()), vriEntry);
            }
            vri.setNeedToBeUpdated(true);
            dss.setItem(VRI, vri);
            dss.setNeedToBeUpdated(true);

            catalog.setItem(DSS, dss);
            catalog.setNeedToBeUpdated(true);
        } catch (IOException | CertificateEncodingException e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot serialize /DSS entries", e);
        }
    }

    /**
     * Writes the DER bytes raw, with no filter, into a new stream owned by the document, and flags
     * it for the incremental save.
     */
    private COSStream stream(PDDocument document, byte[] data) throws IOException {
        COSStream stream = document.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream()) {
            out.write(data);
        }
        stream.setNeedToBeUpdated(true);
        return stream;
    }

    private COSArray arrayOf(Collection<COSStream> streams) {
        COSArray array = new COSArray();
        for (COSStream stream : streams) {
            array.add(stream);
        }
        return array;
    }

    /**
     * Looks up streams already created for the top-level array. Certificates without a stream are
     * skipped, which keeps /VRI pointing only at objects that exist in /DSS.
     */
    private COSArray arrayOfCerts(Collection<X509Certificate> certificates,
                                  Map<X509Certificate, COSStream> streams) {
        COSArray array = new COSArray();
        for (X509Certificate certificate : certificates) {
            COSStream stream = streams.get(certificate);
            if (stream != null) {
                array.add(stream);
            }
        }
        return array;
    }

    /**
     * Returns only the tokens present in the given map. Called once with the CRL map and once with
     * the OCSP map, it yields the two separate /VRI arrays.
     */
    private COSArray arrayOfTokens(Collection<RevocationToken> tokens, Map<RevocationToken, COSStream> streams) {
        COSArray array = new COSArray();
        for (RevocationToken token : tokens) {
            COSStream stream = streams.get(token);
            if (stream != null) {
                array.add(stream);
            }
        }
        return array;
    }

    /**
     * /DocTimeStamp (ETSI.RFC3161): RFC 3161 штамп по байтовому диапазону документа,
     * добавляемый новым инкрементальным обновлением.
     */
    private byte[] addDocumentTimestamp(byte[] signedPdf) throws AdesException {
        if (tspSource == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "PAdES-LTA requires a TspSource");
        }
        SignatureOptions options = new SignatureOptions();
        try (PDDocument document = Loader.loadPDF(signedPdf)) {
            PDSignature timestamp = new PDSignature();
            timestamp.setType(DOC_TIME_STAMP);
            timestamp.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            timestamp.setSubFilter(ETSI_RFC3161);
            DocTimestampSigner tsaSigner = new DocTimestampSigner();
            // резерв /Contents под токен штампа
            options.setPreferredSignatureSize(16384);
            document.addSignature(timestamp, tsaSigner, options);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                document.saveIncremental(out);
            } catch (IOException e) {
                // saveIncremental calls sign, so a signing failure arrives here as its IOException.
                if (tsaSigner.failure != null) {
                    // Rethrows the TSP error with its own code instead of the generic
                    // TIMESTAMP_FAILED below.
                    throw tsaSigner.failure;
                }
                throw e;
            }
            return out.toByteArray();
        } catch (AdesException e) {
            throw e;
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot add document timestamp", e);
        } finally {
            closeQuietly(options);
        }
    }

    /**
     * Built only after addDocumentTimestamp has checked that tspSource is non-null. The digest
     * falls back to SHA-256 when the source states no preference, the same rule addTimestamp uses.
     */
    private final class DocTimestampSigner implements SignatureInterface {

        private AdesException failure;

        @Override
        public byte[] sign(InputStream content) throws IOException {
            try {
                DigestAlgorithm digestAlgorithm = tspSource.getPreferredDigestAlgorithm();
                if (digestAlgorithm == null) {
                    digestAlgorithm = DigestAlgorithm.SHA256;
                }
                // The imprint covers the byte range PDFBox passes in. validateDocumentTimestamp
                // later hashes the signed content again and compares the result.
                byte[] imprint = digestAlgorithm.digest(readAll(content), provider.getName());
                return tspSource.getTimeStamp(digestAlgorithm, imprint).getEncoded();
            } catch (AdesException e) {
                failure = e;
                throw new IOException("Document timestamp failed", e);
            }
        }
    }

    /** Детерминированный ключ {@code /VRI}: SHA-1 от DER-CMS в верхнем регистре hex. */
    private String vriKey(byte[] cmsBytes) throws AdesException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1", provider.getName()).digest(cmsBytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.ROOT, "%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    @Override
    public ValidationReport validate(AdesDocument signedDocument) throws AdesException {
        byte[] pdfBytes = readBytes(signedDocument);
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            if (signatures.isEmpty()) {
                throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "PDF has no signature dictionaries");
            }
            List<RevocationToken> dssRevocation = readDssRevocation(document);
            List<X509Certificate> dssCertificates = readDssCertificates(document);

            List<SignatureReport> reports = new ArrayList<>();
            for (PDSignature signature : signatures) {
                if (DOC_TIME_STAMP.getName().equals(
                        signature.getCOSObject().getNameAsString(COSName.TYPE))) {
                    reports.add(validateDocumentTimestamp(signature, pdfBytes,
                            dssCertificates, dssRevocation));
                } else {
                    reports.add(validateSignature(signature, pdfBytes, dssRevocation));
                }
            }
            return new ValidationReport(reports);
        } catch (AdesException e) {
            throw e;
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.VALIDATION_FAILED, e);
        }
    }

    @Override
    public ValidationReport validate(AdesDocument signedDocument, AdesDocument detachedContent) throws AdesException {
        throw new AdesException(AdesErrorCode.UNSUPPORTED_OPERATION,
                "PAdES content is the PDF byte range; external detached content is not applicable");
    }

    /**
     * Verifies the CMS against its own byte range. Only the first signer is evaluated. Any
     * unexpected exception becomes an INDETERMINATE UNSUPPORTED report that names the exception
     * class.
     */
    private SignatureReport validateSignature(PDSignature signature, byte[] pdfBytes,
                                              List<RevocationToken> dssRevocation) {
        SignatureReport.Builder report = SignatureReport.builder();
        try {
            byte[] cmsBytes = signature.getContents(pdfBytes);
            byte[] signedContent = signature.getSignedContent(pdfBytes);
            if (cmsBytes == null || signedContent == null) {
                return report.indeterminate(SubIndication.FORMAT_FAILURE,
                        "Signature has no /Contents or byte range").build();
            }

            // The byte range is attached as the detached content, so signer.verify later hashes
            // exactly those bytes.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), cmsBytes);
            CertStore certStore = cms.getCertificatesAndCRLs(COLLECTION, provider.getName());
            Collection<SignerInformation> signers = signers(cms);
            if (signers.isEmpty()) {
                return report.indeterminate(SubIndication.FORMAT_FAILURE, "CMS has no signers").build();
            }
            SignerInformation signer = signers.iterator().next();
            report.claimedSigningTime(claimedSigningTime(signature, signer));

            return validateSigner(signer, certStore, report, dssRevocation);
        } catch (Exception e) {
            return report.indeterminate(SubIndication.UNSUPPORTED,
                    e.getClass().getSimpleName() + ": " + e.getMessage()).build();
        }
    }

    /**
     * Проверка ограничений сертификата подписанта. Возвращает отчёт INDETERMINATE при
     * нарушениях либо null, если нарушений нет или ограничения не заданы.
     */
    private SignatureReport checkCertificateConstraints(SignatureReport.Builder report,
                                                        X509Certificate certificate) {
        if (certificateVerifier == null || certificateVerifier.getCertificateConstraints() == null) {
            return null;
        }
        List<String> violations = certificateVerifier.getCertificateConstraints().check(certificate);
        if (violations.isEmpty()) {
            return null;
        }
        return report.indeterminate(SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS,
                "Signing certificate: " + String.join("; ", violations)).build();
    }

    /** Заявленное время подписи (задаётся подписантом): /M словаря, затем signingTime. */
    private Date claimedSigningTime(PDSignature signature, SignerInformation signer) {
        Calendar signingDate = signature.getSignDate();
        if (signingDate != null) {
            return signingDate.getTime();
        }
        AttributeTable signedAttributes = signer.getSignedAttributes();
        if (signedAttributes == null) {
            return null;
        }
        Attribute attribute = signedAttributes.get(CMSAttributes.signingTime);
        if (attribute == null || attribute.getAttrValues().size() == 0) {
            return null;
        }
        try {
            return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the checks in a fixed order, returning on the first failure and recording each passed
     * check as it goes. The detected level starts at B, becomes T when a signature timestamp is
     * present and LT when any /DSS token applies to the signer certificate, with or without a
     * timestamp. The best signature time is the current time unless a valid timestamp supplies its
     * genTime as proof of existence.
     */
    private SignatureReport validateSigner(SignerInformation signer, CertStore certStore,
                                           SignatureReport.Builder report,
                                           List<RevocationToken> dssRevocation) throws AdesException {
        report.passed(Check.FORMAT);

        X509Certificate certificate = findCertificate(certStore, signer.getSID());
        if (certificate == null) {
            return report.indeterminate(SubIndication.NO_SIGNING_CERTIFICATE_FOUND,
                    "Signer certificate not embedded in CMS").build();
        }
        report.signerCertificate(certificate);

        boolean cryptoValid;
        try {
            // A validity exception thrown here maps to OUT_OF_BOUNDS_NO_POE before any timestamp
            // has been considered.
            cryptoValid = signer.verify(certificate, provider.getName());
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return report.indeterminate(SubIndication.OUT_OF_BOUNDS_NO_POE,
                    "Signer certificate outside its validity period").build();
        } catch (Exception e) {
            return report.indeterminate(SubIndication.SIG_CRYPTO_FAILURE, e.getMessage()).build();
        }
        if (!cryptoValid) {
            return report.invalid(SubIndication.SIG_CRYPTO_FAILURE,
                    "Signature value does not verify").build();
        }
        report.passed(Check.CRYPTOGRAPHIC_SIGNATURE);

        // A signature without signed attributes, or without signing-certificate-v2, passes this
        // step, because the helper returns null in both cases.
        String essError = checkSigningCertificateReference(signer, certificate);
        if (essError != null) {
            return report.invalid(SubIndication.CERT_HASH_MISMATCH, essError).build();
        }
        report.passed(Check.SIGNING_CERTIFICATE);

        SignatureReport constraintsFailure = checkCertificateConstraints(report, certificate);
        if (constraintsFailure != null) {
            return constraintsFailure;
        }
        // CERTIFICATE_CONSTRAINTS is recorded only when constraints actually exist, so its absence
        // from a report means none were configured.
        if (certificateVerifier != null && certificateVerifier.getCertificateConstraints() != null) {
            report.passed(Check.CERTIFICATE_CONSTRAINTS);
        }

        SignatureLevel detectedLevel = SignatureLevel.B;
        Date bestSignatureTime = new Date();
        boolean poeByTimestamp = false;

        TimeStampToken token = extractTimestampToken(signer);
        if (token != null) {
            detectedLevel = SignatureLevel.T;
            TimestampReport timestampReport = verifyTimestamp(token, signer.getSignature(),
                    TimestampReport.Type.SIGNATURE);
            report.addTimestampReport(timestampReport);
            // A broken timestamp leaves the current time as best time, with no proof of existence.
            if (!timestampReport.isValid()) {
                return report.detectedLevel(detectedLevel)
                        .bestSignatureTime(bestSignatureTime, false)
                        .indeterminate(SubIndication.TIMESTAMP_INVALID,
                                "Signature timestamp token failed verification").build();
            }
            // The TSA chain may use certificates from the signature's CMS as well as from the
            // token. Revocation data comes only from /DSS.
            SignatureReport tsaFailure = validateTimestampAuthority(token, timestampReport,
                    embeddedCertificates(certStore), dssRevocation, report,
                    detectedLevel, "Signature");
            if (tsaFailure != null) {
                return tsaFailure;
            }
            bestSignatureTime = timestampReport.getGenTime();
            poeByTimestamp = true;
        }
        if (token != null) {
            report.passed(Check.TIMESTAMP);
        }

        // The first applicable /DSS token upgrades the level to LT, even without a timestamp.
        for (RevocationToken revocation : dssRevocation) {
            if (revocation.isApplicableTo(certificate)) {
                detectedLevel = SignatureLevel.LT;
                break;
            }
        }
        report.detectedLevel(detectedLevel).bestSignatureTime(bestSignatureTime, poeByTimestamp);

        // The level and best time are already recorded, so this INDETERMINATE report still shows
        // them.
        if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
            return report.indeterminate(SubIndication.CHAIN_INCOMPLETE,
                    "No trust anchors configured").build();
        }

        try {
            // Validity is checked at the best signature time. For example, a certificate that has
            // expired since but was valid at a verified timestamp's genTime passes.
            certificate.checkValidity(bestSignatureTime);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return report.indeterminate(SubIndication.OUT_OF_BOUNDS_NO_POE,
                    "Signer certificate outside its validity period at " + bestSignatureTime).build();
        }
        report.passed(Check.CERTIFICATE_VALIDITY);

        List<X509Certificate> chain;
        try {
            // Only certificates embedded in the CMS are offered to chain building, and the chain
            // is built as of the best signature time.
            chain = certificateVerifier.buildChain(certificate,
                    embeddedCertificates(certStore), bestSignatureTime);
        } catch (AdesException e) {
            return report.indeterminate(SubIndication.CHAIN_INCOMPLETE, e.getMessage()).build();
        }
        report.certificateChain(chain);
        report.passed(Check.CERTIFICATE_CHAIN);

        // When revocation checking is disabled, the signature can be VALID without a REVOCATION
        // check in the report.
        if (certificateVerifier.isRevocationEnabled()) {
            SignatureReport failed = checkRevocation(report, chain, dssRevocation,
                    bestSignatureTime, poeByTimestamp);
            if (failed != null) {
                return failed;
            }
            report.passed(Check.REVOCATION);
        }
        return report.valid().build();
    }

    /**
     * Preset to LTA. The token's imprint is compared against a digest of the dictionary's covered
     * byte range. The TSA chain may use only /DSS certificates plus those in the token. Any
     * exception yields UNSUPPORTED with the current time and no proof of existence.
     */
    private SignatureReport validateDocumentTimestamp(PDSignature signature, byte[] pdfBytes,
                                                      List<X509Certificate> dssCertificates,
                                                      List<RevocationToken> dssRevocation) {
        SignatureReport.Builder report = SignatureReport.builder()
                .documentTimestamp(true)
                .detectedLevel(SignatureLevel.LTA);
        report.passed(Check.FORMAT);
        try {
            byte[] contents = signature.getContents(pdfBytes);
            byte[] covered = signature.getSignedContent(pdfBytes);
            TimeStampToken token = new TimeStampToken(new CMSSignedData(contents));
            TimestampReport timestampReport = verifyTimestamp(token, covered,
                    TimestampReport.Type.DOCUMENT);
            report.addTimestampReport(timestampReport);
            if (timestampReport.getTsaCertificate() != null) {
                report.signerCertificate(timestampReport.getTsaCertificate());
            }

            // A missing genTime falls back to the current time, and that time counts as proof only
            // when the token verified.
            Date genTime = timestampReport.getGenTime() != null
                    ? timestampReport.getGenTime() : new Date();
            report.bestSignatureTime(genTime, timestampReport.isValid());

            if (!timestampReport.isValid()) {
                return report.indeterminate(SubIndication.TIMESTAMP_INVALID,
                        "Document timestamp token failed verification").build();
            }
            // The TSA certificate cannot be checked without trust anchors.
            if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
                return report.indeterminate(SubIndication.CHAIN_INCOMPLETE,
                        "No trust anchors configured").build();
            }
            SignatureReport tsaFailure = validateTimestampAuthority(token, timestampReport,
                    dssCertificates, dssRevocation, report, SignatureLevel.LTA, "Document");
            if (tsaFailure != null) {
                return tsaFailure;
            }
            report.passed(Check.TIMESTAMP);
            return report.valid().build();
        } catch (Exception e) {
            return report.bestSignatureTime(new Date(), false)
                    .indeterminate(SubIndication.UNSUPPORTED,
                            e.getClass().getSimpleName() + ": " + e.getMessage()).build();
        }
    }

    /**
     * Проверка сертификата TSA: путь строится и проверяется на время штампа с учётом
     * встроенных данных отзыва. Возвращает отчёт о неудаче либо null.
     */
    private SignatureReport validateTimestampAuthority(TimeStampToken token, TimestampReport timestampReport,
                                                       List<X509Certificate> pool,
                                                       List<RevocationToken> embeddedRevocation,
                                                       SignatureReport.Builder report,
                                                       SignatureLevel detectedLevel, String label) {
        if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
            return null;
        }
        X509Certificate tsa = timestampReport.getTsaCertificate();
        if (tsa == null) {
            return null;
        }
        List<X509Certificate> allCertificates = new ArrayList<>(pool);
        allCertificates.addAll(timestampCertificates(token));
        CertPathValidator.Result result = new CertPathValidator(certificateVerifier).validate(
                tsa, allCertificates, embeddedRevocation, timestampReport.getGenTime(), false);
        if (!result.isValid()) {
            return report.detectedLevel(detectedLevel)
                    .bestSignatureTime(new Date(), false)
                    .indeterminate(result.getSubIndication(),
                            label + " timestamp TSA: " + result.getMessage()).build();
        }
        return null;
    }

    /** Сертификаты из токена штампа; при ошибке разбора — собранные до неё. */
    private List<X509Certificate> timestampCertificates(TimeStampToken token) {
        List<X509Certificate> result = new ArrayList<>();
        try {
            CertStore store = token.getCertificatesAndCRLs(COLLECTION, provider.getName());
            for (Certificate certificate : store.getCertificates(null)) {
                if (certificate instanceof X509Certificate) {
                    result.add((X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Проверка отзыва по всем сертификатам цепочки. Самоподписанные сертификаты и
     * сертификаты с id-pkix-ocsp-nocheck пропускаются.
     * Возвращает отчёт о неудаче либо null, если всё в порядке.
     */
    private SignatureReport checkRevocation(SignatureReport.Builder report, List<X509Certificate> chain,
                                            List<RevocationToken> dssRevocation, Date bestSignatureTime,
                                            boolean poeByTimestamp) throws AdesException {
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate certificate = chain.get(i);
            if (isSelfIssued(certificate) || CertPathValidator.hasOcspNoCheck(certificate)) {
                continue;
            }
            // As in processChain, a last certificate that is not self-issued is treated as its own
            // issuer.
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : certificate;

            RevocationToken token = selectToken(dssRevocation, certificate, issuer, bestSignatureTime);
            if (token == null) {
                token = certificateVerifier.getRevocationToken(certificate, issuer, bestSignatureTime);
            }
            if (token == null) {
                return report.indeterminate(SubIndication.REVOCATION_DATA_MISSING,
                        "No revocation data covering " + bestSignatureTime + " for "
                                + certificate.getSubjectX500Principal()).build();
            }
            // The token is recorded before its status is read, so a failing report still lists the
            // revocation data that caused the failure.
            report.addRevocationInfo(RevocationInfo.from(token, certificate));
            RevocationStatus status = token.getStatus(certificate);
            if (status == RevocationStatus.GOOD) {
                continue;
            }
            // Any status other than GOOD or REVOKED, such as UNKNOWN, is treated like missing
            // data.
            if (status != RevocationStatus.REVOKED) {
                return report.indeterminate(SubIndication.REVOCATION_DATA_MISSING,
                        "Revocation status UNKNOWN for " + certificate.getSubjectX500Principal()).build();
            }
            Date revocationDate = token.getRevocationDate(certificate);
            if (poeByTimestamp && revocationDate != null
                    && bestSignatureTime.before(revocationDate)) {
                // момент подписи доказан штампом и предшествует отзыву
                continue;
            }
            if (poeByTimestamp) {
                return report.invalid(SubIndication.CERT_REVOKED,
                        certificate.getSubjectX500Principal() + " was revoked at " + revocationDate
                                + ", before the proven signing time").build();
            }
            return report.indeterminate(SubIndication.REVOKED_NO_POE,
                    certificate.getSubjectX500Principal()
                            + " is revoked and no timestamp proves the signature predates "
                            + revocationDate).build();
        }
        return null;
    }

    /** Самый свежий применимый токен на момент проверки; CRL — только с верной подписью издателя. */
    private RevocationToken selectToken(List<RevocationToken> tokens, X509Certificate certificate,
                                        X509Certificate issuer, Date referenceTime) {
        RevocationToken best = null;
        for (RevocationToken token : tokens) {
            if (!token.isApplicableTo(certificate) || !token.coversTime(referenceTime)) {
                continue;
            }
            // CRLs must verify against the chain issuer's key, OCSP responses against the issuer
            // or its delegated responder.
            if (!token.verifySignature(issuer, provider.getName())) {
                continue;
            }
            if (best == null || after(token.getProductionDate(), best.getProductionDate())) {
                best = token;
            }
        }
        return best;
    }

    /**
     * A document without a /DSS dictionary gives an empty list. A certificate that cannot be
     * parsed fails the whole validation with FORMAT_FAILURE.
     */
    private List<X509Certificate> readDssCertificates(PDDocument document) throws AdesException {
        List<X509Certificate> result = new ArrayList<>();
        COSBase dssBase = document.getDocumentCatalog().getCOSObject().getDictionaryObject(DSS);
        if (!(dssBase instanceof COSDictionary)) {
            return result;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", provider.getName());
            for (byte[] certBytes : streamBytes(((COSDictionary) dssBase).getDictionaryObject(CERTS))) {
                result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes)));
            }
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Cannot parse /DSS certificates", e);
        }
        return result;
    }

    /**
     * An absent or non-dictionary /DSS means no stored revocation data; validation then falls back
     * to the verifier's own sources.
     */
    private List<RevocationToken> readDssRevocation(PDDocument document) throws AdesException {
        COSBase dssBase = document.getDocumentCatalog().getCOSObject().getDictionaryObject(DSS);
        if (!(dssBase instanceof COSDictionary)) {
            return new ArrayList<>();
        }
        return parseRevocation((COSDictionary) dssBase);
    }

    /**
     * CRLs are listed before OCSP responses. Each OCSP entry is unwrapped from a full OCSPResponse
     * to its basic response before it becomes a token.
     */
    private List<RevocationToken> parseRevocation(COSDictionary source) throws AdesException {
        List<RevocationToken> result = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", provider.getName());
            for (byte[] crlBytes : streamBytes(source.getDictionaryObject(CRLS))) {
                result.add(new CrlToken((X509CRL) factory.generateCRL(new ByteArrayInputStream(crlBytes))));
            }
            for (byte[] ocspBytes : streamBytes(source.getDictionaryObject(OCSPS))) {
                // в /DSS лежит OCSPResponse, а не голый BasicOCSPResponse
                result.add(new OcspToken(new BasicOCSPResp(basicOcsp(ocspBytes))));
            }
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Cannot parse revocation data", e);
        }
        return result;
    }

    /**
     * Wraps the basic response in an OCSPResponse with status SUCCESSFUL and the
     * id-pkix-ocsp-basic type, the form /DSS stores and basicOcsp takes apart again.
     */
    private byte[] ocspResponseEncoded(OcspToken ocsp) throws AdesException {
        try {
            ResponseBytes responseBytes = new ResponseBytes(
                    OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                    new DEROctetString(ocsp.getEncoded()));
            return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                    responseBytes).getDERObject().getDEREncoded();
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot encode OCSP response", e);
        }
    }

    /**
     * Takes the octets of responseBytes and parses them as a BasicOCSPResponse. Any structural
     * error becomes FORMAT_FAILURE.
     */
    private BasicOCSPResponse basicOcsp(byte[] der) throws AdesException {
        try {
            ResponseBytes responseBytes = OCSPResponse.getInstance(
                    ASN1Object.fromByteArray(der)).getResponseBytes();
            return BasicOCSPResponse.getInstance(
                    ASN1Object.fromByteArray(responseBytes.getResponse().getOctets()));
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Cannot parse /DSS OCSPResponse", e);
        }
    }

    /**
     * Returns an empty list when the entry is absent or not an array. Indirect elements are
     * resolved by getObject, non-stream elements are skipped, and each stream is read through
     * PDFBox's decoded input stream.
     */
    private List<byte[]> streamBytes(COSBase arrayBase) throws IOException {
        List<byte[]> result = new ArrayList<>();
        if (!(arrayBase instanceof COSArray)) {
            return result;
        }
        COSArray array = (COSArray) arrayBase;
        for (int i = 0; i < array.size(); i++) {
            COSBase element = array.getObject(i);
            if (element instanceof COSStream) {
                try (InputStream in = ((COSStream) element).createInputStream()) {
                    result.add(readAll(in));
                }
            }
        }
        return result;
    }

    /**
     * Copies into a list so that callers can call isEmpty and iterate without depending on the
     * store's own collection.
     */
    private Collection<SignerInformation> signers(CMSSignedData cms) {
        return new ArrayList<>(cms.getSignerInfos().getSigners());
    }

    /**
     * Returns the first match, or null when none matches. A store error becomes CMS_FAILED.
     */
    private X509Certificate findCertificate(CertStore certStore, X509CertSelector selector)
            throws AdesException {
        try {
            Collection<? extends Certificate> found = certStore.getCertificates(selector);
            return found.isEmpty() ? null : (X509Certificate) found.iterator().next();
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    /**
     * Passing a null selector returns every certificate in the store; non-X.509 entries are
     * dropped.
     */
    private List<X509Certificate> embeddedCertificates(CertStore certStore) throws AdesException {
        try {
            List<X509Certificate> result = new ArrayList<>();
            for (Certificate certificate : certStore.getCertificates(null)) {
                if (certificate instanceof X509Certificate) {
                    result.add((X509Certificate) certificate);
                }
            }
            return result;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    /**
     * Returns null when there are no unsigned attributes or no timestamp attribute. Only the first
     * attribute value is used; it is re-encoded to DER and parsed as a CMS-wrapped token.
     */
    private TimeStampToken extractTimestampToken(SignerInformation signer) throws AdesException {
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (unsigned == null) {
            return null;
        }
        Attribute attribute = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        try {
            byte[] tokenBytes = attribute.getAttrValues().getObjectAt(0)
                    .getDERObject().getEncoded();
            return new TimeStampToken(new CMSSignedData(tokenBytes));
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot parse signature timestamp token", e);
        }
    }

    /**
     * For a document timestamp, timestampedData holds the covered byte range, and the imprint is
     * compared against its digest.
     */
    private TimestampReport verifyTimestamp(TimeStampToken token, byte[] timestampedData,
                                            TimestampReport.Type type) {
        Date genTime = token.getTimeStampInfo().getGenTime();
        boolean signatureValid = false;
        X509Certificate tsaCertificate = null;
        try {
            CertStore tokenStore = token.getCertificatesAndCRLs(COLLECTION, provider.getName());
            Collection<? extends Certificate> candidates =
                    tokenStore.getCertificates(token.getSID());
            if (!candidates.isEmpty()) {
                tsaCertificate = (X509Certificate) candidates.iterator().next();
                signatureValid = Timestamps.verifySignature(token, tsaCertificate, provider);
            }
        } catch (Exception e) {
            signatureValid = false;
        }
        boolean imprintValid;
        try {
            String imprintOid = token.getTimeStampInfo().getMessageImprintAlgOID();
            // The imprint algorithm OID is passed directly as the digest name, so the provider
            // must resolve OID aliases; otherwise the imprint is reported invalid.
            MessageDigest digest = MessageDigest.getInstance(imprintOid, provider.getName());
            imprintValid = Arrays.equals(digest.digest(timestampedData),
                    token.getTimeStampInfo().getMessageImprintDigest());
        } catch (Exception e) {
            imprintValid = false;
        }
        return new TimestampReport(type, genTime, signatureValid, imprintValid, tsaCertificate);
    }

    /**
     * Returns null when the attribute is absent or matches, and a message otherwise. Only the
     * first ESSCertIDv2 is compared, using the hash algorithm the attribute itself names.
     */
    private String checkSigningCertificateReference(SignerInformation signer, X509Certificate certificate) {
        AttributeTable signedAttributes = signer.getSignedAttributes();
        if (signedAttributes == null) {
            return null;
        }
        Attribute attribute = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attribute == null) {
            return null;
        }
        try {
            SigningCertificateV2 signingCertificate =
                    SigningCertificateV2.getInstance(attribute.getAttrValues().getObjectAt(0));
            ESSCertIDv2 essCertId = signingCertificate.getCerts()[0];
            String hashOid = essCertId.getHashAlgorithm().getObjectId().getId();
            MessageDigest digest = MessageDigest.getInstance(hashOid, provider.getName());
            byte[] actual = digest.digest(certificate.getEncoded());
            if (!Arrays.equals(actual, essCertId.getCertHash())) {
                return "signing-certificate-v2 hash does not match the signer certificate";
            }
            return null;
        } catch (Exception e) {
            return "Cannot evaluate signing-certificate-v2 attribute: " + e.getMessage();
        }
    }

    /**
     * Compares names only, without verifying a signature, so any certificate whose subject equals
     * its issuer is treated as a root and skipped during revocation.
     */
    private static boolean isSelfIssued(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    /**
     * Null-tolerant ordering used by selectToken. For example, after(d, null) is true for any
     * non-null d, and after(null, d) is false.
     */
    private static boolean after(Date a, Date b) {
        return a != null && (b == null || a.after(b));
    }

    /**
     * Wraps the document's read error as IO_ERROR and includes the document name in the message.
     */
    private static byte[] readBytes(AdesDocument document) throws AdesException {
        try {
            return document.getBytes();
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.IO_ERROR,
                    "Cannot read document " + document.getName(), e);
        }
    }

    /**
     * Reads in 8 KiB chunks until read returns -1. The caller's stream is left open.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Releases the visible-signature template stream that SignatureOptions holds. A null argument
     * is ignored, and close errors are dropped because the signed bytes are already complete.
     */
    private static void closeQuietly(SignatureOptions options) {
        if (options != null) {
            try {
                options.close();
            } catch (IOException ignore) {
                // best effort
            }
        }
    }
}
