/*
 * Creates, co-signs, extends and validates CAdES signatures stored as CMS SignedData, using a JCA
 * provider together with ASN.1 and CMS helper classes. Signing builds a generator with signed
 * attributes and produces a base CMS. applyLevel then raises it one level at a time: a signature
 * timestamp for T, chains and revocation data in SignedData.crls for LT, and an archive timestamp
 * v3 that carries an ATSHashIndex for LTA. Validation works through each signer in turn: signature
 * value, ESS certificate reference, constraints, timestamps, archive timestamps, validity at the
 * best signature time, chain and revocation, giving one report per signer. The provider, verifier
 * and TSP source are shared by every path; the latter two may be null and are checked only by the
 * steps that need them.
 */
package kz.gov.quaberex.ades.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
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
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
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
import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.ASN1TaggedObject;
import kz.gov.quaberex.kalkan.asn1.DEREncodable;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.DERTaggedObject;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.cms.CMSAttributes;
import kz.gov.quaberex.kalkan.asn1.cms.ContentInfo;
import kz.gov.quaberex.kalkan.asn1.cms.SignedData;
import kz.gov.quaberex.kalkan.asn1.cms.SignerInfo;
import kz.gov.quaberex.kalkan.asn1.cms.Time;
import kz.gov.quaberex.kalkan.asn1.ess.ESSCertIDv2;
import kz.gov.quaberex.kalkan.asn1.ess.SigningCertificateV2;
import kz.gov.quaberex.kalkan.asn1.ocsp.BasicOCSPResponse;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPResponse;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPResponseStatus;
import kz.gov.quaberex.kalkan.asn1.ocsp.ResponseBytes;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.CertificateList;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignerDigestMismatchException;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

/**
 * CAdES B/T/LT/LTA creation and validation over CMS SignedData.
 */
public class CadesSignatureService implements DocumentSignatureService<CadesSignatureParameters> {

    /**
     * JCA provider for every digest, CertStore, CMS generation and verification call; the CMS APIs
     * that take a provider string get its name. The constructor rejects null, so every path can
     * use it directly.
     */
    protected final Provider provider;
    /**
     * May be null. LT creation then fails with INVALID_PARAMETER, and validation stops with
     * CHAIN_INCOMPLETE before any chain, TSA, archive or revocation check. When set, it supplies
     * trust anchors, chain building, revocation tokens and certificate constraints.
     */
    protected final CertificateVerifier certificateVerifier;
    /**
     * May be null. Only the T and LTA steps need it, and each throws INVALID_PARAMETER when it is
     * missing, so B signing works without it.
     */
    protected final TspSource tspSource;

    /**
     * Only the provider is required here; a missing verifier or TSP source surfaces later, when a
     * level or a validation step first needs it.
     */
    public CadesSignatureService(Provider provider, CertificateVerifier certificateVerifier, TspSource tspSource) {
        this.provider = Objects.requireNonNull(provider, "provider");
        this.certificateVerifier = certificateVerifier;
        this.tspSource = tspSource;
    }

    @Override
    public AdesDocument sign(AdesDocument document, CadesSignatureParameters parameters) throws AdesException {
        // The credential and its parameter constraints are checked before the document is read, so
        // a bad configuration fails before any I/O or cryptography.
        SigningCredential credential = requireCredential(parameters);
        byte[] data = readBytes(document);
        // Every packaging except DETACHED embeds the content as eContent; a detached result later
        // needs the original bytes to be validated or extended to LTA.
        boolean encapsulate = parameters.getPackaging() != SignaturePackaging.DETACHED;
        CMSSignedDataGenerator generator = newGenerator(parameters, credential);
        CMSSignedData cms = generate(generator, data, encapsulate);
        // The level is applied only after generation, because the T and LTA timestamps hash the
        // signature value and SignerInfo fields, which exist only once the CMS is produced.
        cms = applyLevel(cms, parameters.getLevel());
        // The output keeps the input document's name and holds the full DER encoding of the CMS.
        return wrap(cms, document.getName());
    }

    public AdesDocument coSign(AdesDocument signedDocument, CadesSignatureParameters parameters)
            throws AdesException {
        // Passing no content means a detached CMS always fails here with INVALID_PARAMETER; only
        // encapsulated signatures can be co-signed through this overload.
        return coSign(signedDocument, null, parameters);
    }

    /**
     * Adds another signer to an existing CMS. {@code detachedContent} is required only when the
     * existing CMS is detached.
     */
    public AdesDocument coSign(AdesDocument signedDocument, AdesDocument detachedContent,
                               CadesSignatureParameters parameters) throws AdesException {
        // The new signer's credential is validated before the existing CMS is parsed.
        SigningCredential credential = requireCredential(parameters);
        CMSSignedData existing = parse(readBytes(signedDocument));
        try {
            // The packaging of the existing CMS decides the packaging of the result, so co-signing
            // never turns a detached signature into an enveloping one or the reverse.
            boolean encapsulate = existing.getSignedContent() != null;
            byte[] content;
            if (encapsulate) {
                // The new signer signs exactly the bytes the existing signers covered, taken from
                // the parsed eContent.
                content = (byte[]) existing.getSignedContent().getContent();
            } else {
                if (detachedContent == null) {
                    throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                            "Detached CMS: pass the original content to coSign");
                }
                content = readBytes(detachedContent);
            }
            CMSSignedDataGenerator generator = newGenerator(parameters, credential);
            // Existing SignerInfos are copied as they are, including their unsigned attributes, so
            // earlier timestamps and archive timestamps stay intact next to the new signer.
            generator.addSigners(existing.getSignerInfos());
            // Certificates and plain CRLs of the existing CMS go into the new generator through a
            // CertStore; the new credential's chain was already added by newGenerator.
            generator.addCertificatesAndCRLs(existing.getCertificatesAndCRLs("Collection", provider.getName()));
            // Uses the same encapsulation flag as the existing CMS, so the content placement stays
            // the same.
            CMSSignedData cms = generate(generator, content, encapsulate);
            // The level applies to every signer. T skips signers that already carry a signature
            // timestamp, but LTA appends a new archive timestamp to every signer, old ones
            // included.
            cms = applyLevel(cms, parameters.getLevel());
            // OCSP responses in SignedData.crls cannot pass through the CertStore above. They are
            // added after the level, so LT still collects validation data for the new signer.
            cms = embedRevocationInCrls(cms, new ArrayList<CrlToken>(), otherRevocationOcsp(existing));
            return wrap(cms, signedDocument.getName());
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Co-signing failed", e);
        }
    }

    @Override
    public AdesDocument extend(AdesDocument signedDocument, SignatureLevel targetLevel) throws AdesException {
        // Without content, T and LT still work on a detached CMS, but LTA fails in
        // archiveTimestampInput, which needs the signed content.
        return extend(signedDocument, null, targetLevel);
    }

    /**
     * Extends to {@code targetLevel}; the archive timestamp of LTA covers the content, so a
     * detached CMS needs its original content for it.
     */
    public AdesDocument extend(AdesDocument signedDocument, AdesDocument detachedContent,
                               SignatureLevel targetLevel) throws AdesException {
        // The raw bytes are kept so the same CMS can be parsed again together with detached
        // content.
        byte[] cmsBytes = readBytes(signedDocument);
        CMSSignedData cms = parse(cmsBytes);
        // Content is attached only when the CMS is detached and the caller supplied it; for an
        // encapsulated CMS the detachedContent argument is ignored.
        if (cms.getSignedContent() == null && detachedContent != null) {
            try {
                // Parsing again with the content makes getSignedContent non-null, which the
                // archive timestamp input needs to hash the content.
                cms = new CMSSignedData(new CMSProcessableByteArray(readBytes(detachedContent)), cmsBytes);
            } catch (CMSException e) {
                throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Not a CMS SignedData structure", e);
            }
        }
        // Levels already present are handled step by step: T skips timestamped signers, LT returns
        // at once when SignedData.crls is not empty, and LTA always appends another archive
        // timestamp. Extending to LTA twice therefore gives two archive timestamps per signer.
        cms = applyLevel(cms, targetLevel);
        return wrap(cms, signedDocument.getName());
    }

    /**
     * The levels build on one another, and the order matters: LT rejects any signer without a
     * signature timestamp, and LTA hashes the certificates and crls that LT added. Example: level
     * LT runs addTimestamps then embedValidationData; level B returns the CMS unchanged.
     */
    private CMSSignedData applyLevel(CMSSignedData cms, SignatureLevel level) throws AdesException {
        if (level.isAtLeast(SignatureLevel.T)) {
            cms = addTimestamps(cms);
        }
        if (level.isAtLeast(SignatureLevel.LT)) {
            cms = embedValidationData(cms);
        }
        if (level.isAtLeast(SignatureLevel.LTA)) {
            cms = addArchiveTimestamp(cms);
        }
        return cms;
    }

    /** id-aa-ets-archiveTimestamp-v3 : 0.4.0.1733.2.4 (ETSI EN 319 122-1). */
    private static final DERObjectIdentifier ID_AA_ETS_ARCHIVE_TIMESTAMP_V3 =
            new DERObjectIdentifier("0.4.0.1733.2.4");
    /** id-aa-ATSHashIndex-v3 : 0.4.0.19122.1.5 (ETSI EN 319 122-1). */
    private static final DERObjectIdentifier ID_AA_ATS_HASH_INDEX_V3 =
            new DERObjectIdentifier("0.4.0.19122.1.5");

    private CMSSignedDataGenerator newGenerator(CadesSignatureParameters parameters,
                                                SigningCredential credential) throws AdesException {
        try {
            X509Certificate certificate = credential.getEndEntityCertificate();
            // An algorithm set in the parameters wins; otherwise the credential picks one, and its
            // digest OID becomes the SignerInfo digest algorithm.
            SignatureAlgorithm algorithm = parameters.getSignatureAlgorithm() != null
                    ? parameters.getSignatureAlgorithm()
                    : credential.resolveSignatureAlgorithm();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signed attributes come from signingCertificateAttributes and are covered by the
            // signature; unsigned attributes are added later by the level steps.
            generator.addSigner(credential.getPrivateKey(),
                    certificate,
                    algorithm.getDigestAlgorithm().getOid(),
                    signingCertificateAttributes(certificate, algorithm),
                    null);
            // The whole credential chain is embedded, so LT chain building and later validation
            // can find intermediates inside the CMS without outside lookups.
            generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(credential.getCertificateChain()), provider));
            return generator;
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    private CMSSignedData generate(CMSSignedDataGenerator generator, byte[] content, boolean encapsulate)
            throws AdesException {
        try {
            // With encapsulate false the eContent is left out and the result is detached; the
            // content is still hashed into the message-digest attribute.
            return generator.generate(new CMSProcessableByteArray(content), encapsulate, provider.getName());
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    /** cmsAlgorithmProtection (RFC 6211). */
    private static final DERObjectIdentifier ID_AA_CMS_ALGORITHM_PROTECTION =
            new DERObjectIdentifier("1.2.840.113549.1.9.52");

    /**
     * Signed attributes: RFC 5035 signing-certificate-v2, RFC 6211 cmsAlgorithmProtection
     * and a signing time.
     */
    private AttributeTable signingCertificateAttributes(X509Certificate certificate, SignatureAlgorithm algorithm)
            throws AdesException {
        try {
            // The certificate hash is always SHA-256 and no hash algorithm is given in
            // ESSCertIDv2, which matches the RFC 5035 default of SHA-256. Changing this digest
            // means the algorithm identifier has to be written as well, or validation will hash
            // with the wrong algorithm.
            byte[] certHash = MessageDigest.getInstance("SHA-256", provider).digest(certificate.getEncoded());
            SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2[] {
                    new ESSCertIDv2(null, certHash)});
            Attribute signingCertificateV2 = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(signingCertificate));

            // Both identifiers are built from the same SignatureAlgorithm used by newGenerator, so
            // the protected values match the algorithms actually used in the SignerInfo.
            AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(
                    new DERObjectIdentifier(algorithm.getDigestAlgorithm().getOid()));
            AlgorithmIdentifier signatureAlgId = new AlgorithmIdentifier(
                    new DERObjectIdentifier(algorithm.getOid()));
            ASN1EncodableVector protection = new ASN1EncodableVector();
            protection.add(digestAlgId);
            // The implicit [1] tag marks the signatureAlgorithm field of CMSAlgorithmProtection as
            // RFC 6211 defines it; the digest algorithm goes in untagged as the first element.
            protection.add(new DERTaggedObject(false, 1, signatureAlgId));
            Attribute algorithmProtection = new Attribute(ID_AA_CMS_ALGORITHM_PROTECTION,
                    new DERSet(new DERSequence(protection)));

            // Local clock time at signing. Validation reports it only as the claimed signing time;
            // it never counts as proof of existence.
            Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));

            // Keyed by attribute type, so each of the three attributes appears exactly once.
            Hashtable<DERObjectIdentifier, Attribute> table = new Hashtable<DERObjectIdentifier, Attribute>();
            table.put(signingCertificateV2.getAttrType(), signingCertificateV2);
            table.put(algorithmProtection.getAttrType(), algorithmProtection);
            table.put(signingTime.getAttrType(), signingTime);
            return new AttributeTable(table);
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e);
        }
    }

    private CMSSignedData addTimestamps(CMSSignedData cms) throws AdesException {
        // Checked before any signer is touched, so a missing TSP source fails even when every
        // signer is already timestamped.
        if (tspSource == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "T/LT level requires a TspSource");
        }
        try {
            // The CertStore is used only to find each signer's certificate when choosing a digest.
            CertStore certStore = cms.getCertificatesAndCRLs("Collection", provider.getName());
            List<SignerInformation> updated = new ArrayList<SignerInformation>();
            boolean changed = false;
            for (SignerInformation signer : signers(cms)) {
                // Existing signature timestamps are never replaced, so repeating T or co-signing
                // leaves earlier signers' timestamps unchanged.
                if (extractTimestampToken(signer) != null) {
                    updated.add(signer);
                    continue;
                }
                // Digest choice: the TSP source's preference, else the digest of the signer
                // certificate's algorithm, else SHA-256 when the certificate is not embedded.
                DigestAlgorithm digestAlgorithm = tspSource.getPreferredDigestAlgorithm();
                if (digestAlgorithm == null) {
                    X509Certificate certificate = findCertificate(certStore, signer.getSID());
                    digestAlgorithm = certificate != null
                            ? SignatureAlgorithm.forCertificate(certificate).getDigestAlgorithm()
                            : DigestAlgorithm.SHA256;
                }
                // The imprint covers only the signature value octets, so the timestamp proves when
                // that exact signature existed.
                byte[] imprint = digestAlgorithm.digest(signer.getSignature(), provider.getName());
                TimeStampToken token = tspSource.getTimeStamp(digestAlgorithm, imprint);
                // The token is decoded from its encoding into an ASN.1 object and stored as the
                // single value of signatureTimeStampToken.
                Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(ASN1Object.fromByteArray(token.getEncoded())));
                // Merging by type is safe here because this signer had no signature timestamp
                // attribute.
                updated.add(mergeUnsignedAttribute(signer, attribute));
                changed = true;
            }
            // When no signer changed, the original CMS object is returned and nothing is encoded
            // again.
            return changed ? CMSSignedData.replaceSigners(cms, new SignerInformationStore(updated)) : cms;
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, e);
        }
    }

    /**
     * Embeds the LT material: the signer certificate chains, the signature timestamp TSA chains
     * and the revocation data for them. Does nothing when SignedData.crls already holds
     * revocation data.
     */
    private CMSSignedData embedValidationData(CMSSignedData cms) throws AdesException {
        // Any element in SignedData.crls, CRL or OCSP, counts as LT already done, even if it
        // covers only some of the signers.
        if (hasEmbeddedRevocation(cms)) {
            return cms;
        }
        // Configuration is checked before any network or chain work, so a missing anchor or
        // revocation source fails at once.
        if (certificateVerifier == null || !certificateVerifier.hasTrustAnchors()) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                    "LT level requires a CertificateVerifier with trust anchors");
        }
        if (!certificateVerifier.hasRevocationSources()) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                    "LT level requires CRL and/or OCSP sources");
        }
        try {
            CertStore certStore = cms.getCertificatesAndCRLs("Collection", provider.getName());
            // The embedded certificates are both the chain-building pool and the start of the
            // output set; LinkedHashSet keeps the order of first appearance and drops duplicates.
            List<X509Certificate> embedded = embeddedCertificates(certStore);
            Set<X509Certificate> allCertificates = new LinkedHashSet<X509Certificate>(embedded);
            List<CrlToken> crls = new ArrayList<CrlToken>();
            List<OcspToken> ocsps = new ArrayList<OcspToken>();

            // every signer must already carry a signature timestamp (apply T first)
            for (SignerInformation signer : signers(cms)) {
                TimeStampToken token = extractTimestampToken(signer);
                if (token == null) {
                    throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                            "LT requires a signature timestamp on every signer (extend to T first)");
                }
                // Chain building and revocation lookup use the timestamp's generation time, not
                // the current time, so the embedded evidence covers the proven signing time.
                Date genTime = token.getTimeStampInfo().getGenTime();
                X509Certificate certificate = findCertificate(certStore, signer.getSID());
                // LT cannot build a chain without the signer certificate in the CMS, so this is a
                // format failure rather than a skipped signer.
                if (certificate == null) {
                    throw new AdesException(AdesErrorCode.FORMAT_FAILURE,
                            "Signer certificate not embedded in CMS");
                }
                List<X509Certificate> chain = certificateVerifier.buildChain(certificate, embedded, genTime);
                allCertificates.addAll(chain);
                // Fatal mode: for the signer chain, a missing token or a revoked certificate
                // aborts LT creation.
                collectRevocation(chain, genTime, crls, ocsps);

                // validation material of the timestamp's own TSA
                collectTimestampAuthorityMaterial(token, allCertificates, crls, ocsps);
            }
            // Certificates only. The early return guarantees crls was empty, so nothing is lost;
            // revocation data is written into SignedData.crls in the next step.
            List<Object> certOnly = new ArrayList<Object>(allCertificates);
            CMSSignedData result = CMSSignedData.replaceCertificatesAndCRLs(cms, CertStore.getInstance(
                    "Collection", new CollectionCertStoreParameters(certOnly), provider));
            // CRLs and OCSP responses are stored in SignedData.crls
            return embedRevocationInCrls(result, crls, ocsps);
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot embed validation data", e);
        }
    }

    /**
     * Collects revocation evidence for every certificate of the chain except self-issued ones
     * and id-pkix-ocsp-nocheck OCSP signers. A missing token or a revoked certificate fails
     * LT creation.
     */
    private void collectRevocation(List<X509Certificate> chain, Date genTime, List<CrlToken> crls,
                                   List<OcspToken> ocsps)
            throws AdesException {
        collectRevocation(chain, genTime, crls, ocsps, true);
    }

    /**
     * fatal is true for signer chains, where missing or revoked status throws, and false for TSA
     * chains, where such certificates are just skipped.
     */
    private void collectRevocation(List<X509Certificate> chain, Date genTime, List<CrlToken> crls,
                                   List<OcspToken> ocsps, boolean fatal)
            throws AdesException {
        // The chain is treated as ordered from leaf to root: each certificate's issuer is the next
        // element. Example: for [leaf, CA, root], a self-issued root is skipped, the leaf is
        // checked with CA as issuer, and CA with root as issuer.
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate certificate = chain.get(i);
            if (isSelfIssued(certificate) || CertPathValidator.hasOcspNoCheck(certificate)) {
                continue;
            }
            // A last element that is not self-issued has no next entry, so it is passed as its own
            // issuer.
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : certificate;
            RevocationToken token = certificateVerifier.getRevocationToken(certificate, issuer, genTime);
            if (token == null) {
                if (fatal) {
                    throw new AdesException(AdesErrorCode.REVOCATION_DATA_MISSING,
                            "No revocation data covering " + genTime + " for "
                                    + certificate.getSubjectX500Principal()
                                    + " (an OCSP source is recommended for LT creation)");
                }
                continue;
            }
            // In non-fatal mode a revoked certificate's token is not embedded, and collection
            // moves on to the next certificate.
            if (token.getStatus(certificate) == RevocationStatus.REVOKED) {
                if (fatal) {
                    throw new AdesException(AdesErrorCode.SIGNING_FAILED,
                            "Certificate is revoked: " + certificate.getSubjectX500Principal());
                }
                continue;
            }
            if (token instanceof CrlToken) {
                crls.add((CrlToken) token);
            } else {
                ocsps.add((OcspToken) token);
            }
        }
    }

    /**
     * Best-effort collection of a timestamp token's TSA chain and its revocation data.
     */
    private void collectTimestampAuthorityMaterial(TimeStampToken token,
                                                   Set<X509Certificate> certificates, List<CrlToken> crls,
                                                   List<OcspToken> ocsps) {
        // Every failure here, including chain-building errors, is swallowed, so LT creation goes
        // on without the TSA material.
        try {
            List<X509Certificate> tokenCertificates = timestampCertificates(token);
            // The TSA certificate is looked up by the token's signer identifier, with the first
            // embedded certificate as a fallback.
            X509Certificate tsa = tsaCertificate(token, tokenCertificates);
            if (tsa == null) {
                return;
            }
            Date genTime = token.getTimeStampInfo().getGenTime();
            // The TSA chain is built at the timestamp's generation time, from the certificates
            // inside the token.
            List<X509Certificate> chain = certificateVerifier.buildChain(tsa, tokenCertificates, genTime);
            certificates.addAll(chain);
            // missing TSA revocation data must not break LT creation
            collectRevocation(chain, genTime, crls, ocsps, false);
        } catch (Exception e) {
            // TSA material is optional for LT creation
        }
    }

    /**
     * Only X.509 certificates from the token's own SignedData are returned; any other certificate
     * type is skipped.
     */
    private List<X509Certificate> timestampCertificates(TimeStampToken token) throws AdesException {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        try {
            CertStore store = token.getCertificatesAndCRLs("Collection", provider.getName());
            for (Certificate certificate : store.getCertificates(null)) {
                if (certificate instanceof X509Certificate) {
                    result.add((X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
        return result;
    }

    /**
     * Returns null only when the SID lookup finds nothing and the token embeds no certificates;
     * collectTimestampAuthorityMaterial then adds no TSA material.
     */
    private X509Certificate tsaCertificate(TimeStampToken token, List<X509Certificate> candidates) {
        try {
            CertStore store = token.getCertificatesAndCRLs("Collection", provider.getName());
            Collection<? extends Certificate> found = store.getCertificates(token.getSID());
            if (!found.isEmpty()) {
                return (X509Certificate) found.iterator().next();
            }
        } catch (Exception e) {
            // fall through to the first embedded certificate
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Validates the TSA certificate path at the timestamp's generation time; returns the failed
     * report, or null when it validates or no TSA certificate is known.
     */
    private SignatureReport validateTimestampAuthority(TimeStampToken token,
                                                       TimestampReport timestampReport,
                                                       List<X509Certificate> pool,
                                                       List<RevocationToken> embeddedRevocation,
                                                       SignatureReport.Builder report,
                                                       SignatureLevel detectedLevel,
                                                       String label) {
        // The TSA certificate comes from verifyTimestamp's SID lookup; a token whose signer
        // certificate is not embedded skips this check.
        X509Certificate tsa = timestampReport.getTsaCertificate();
        if (tsa == null) {
            return null; // no TSA certificate found in the token
        }
        // The pool is copied, so adding the token's certificates does not change the caller's list
        // of embedded certificates.
        List<X509Certificate> allCertificates = new ArrayList<X509Certificate>(pool);
        try {
            allCertificates.addAll(timestampCertificates(token));
        } catch (AdesException ignored) {
            // pool already holds the embedded CMS material
        }
        // The path is validated at the timestamp's generation time against the embedded revocation
        // evidence, the same evidence the signer chain uses.
        CertPathValidator.Result result = new CertPathValidator(certificateVerifier).validate(
                tsa, allCertificates, embeddedRevocation, timestampReport.getGenTime(), false);
        if (result.isValid()) {
            return null;
        }
        // On failure the report is closed with the current time as best signature time and no
        // proof of existence, since the timestamp cannot be relied on.
        return report.detectedLevel(detectedLevel)
                .bestSignatureTime(new Date(), false)
                .indeterminate(result.getSubIndication(),
                        label + " timestamp TSA: " + result.getMessage())
                .build();
    }

    /** id-ri-ocsp-response, carried in SignedData.crls as an "other" RevocationInfoChoice. */
    private static final DERObjectIdentifier ID_RI_OCSP_RESPONSE = new DERObjectIdentifier("1.3.6.1.5.5.7.16.2");

    /**
     * Works at the ASN.1 level because a CertStore cannot carry OCSP responses. Existing crls
     * elements come first, then the new CRLs, then each OCSP response wrapped as an "other"
     * revocation choice.
     */
    private CMSSignedData embedRevocationInCrls(CMSSignedData cms, List<CrlToken> crls, List<OcspToken> ocsps)
            throws AdesException {
        // With nothing to add, the same object comes back, which makes coSign's call a no-op for a
        // CMS without embedded OCSP.
        if (crls.isEmpty() && ocsps.isEmpty()) {
            return cms;
        }
        try {
            // The full encoding is decoded again to reach the raw SignedData fields, which the CMS
            // wrapper does not expose for editing.
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded()));
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            ASN1EncodableVector revocationInfos = new ASN1EncodableVector();
            if (signedData.getCRLs() != null) {
                for (int i = 0; i < signedData.getCRLs().size(); i++) {
                    revocationInfos.add(signedData.getCRLs().getObjectAt(i));
                }
            }
            for (CrlToken crl : crls) {
                // Each CRL is decoded into a CertificateList, so it is stored as the plain CRL
                // choice of RevocationInfoChoice.
                revocationInfos.add(CertificateList.getInstance(ASN1Object.fromByteArray(crl.getEncoded())));
            }
            for (OcspToken ocsp : ocsps) {
                // RevocationInfoChoice other -> OtherRevocationInfoFormat(id-ri-ocsp-response, OCSPResponse)
                ASN1EncodableVector other = new ASN1EncodableVector();
                other.add(ID_RI_OCSP_RESPONSE);
                other.add(ocspResponse(ocsp));
                // The implicit [1] tag selects the "other" RevocationInfoChoice
                // (OtherRevocationInfoFormat) defined by RFC 5652.
                revocationInfos.add(new DERTaggedObject(false, 1, new DERSequence(other)));
            }
            // Digest algorithms, eContent, certificates and SignerInfos are carried over
            // unchanged; crls is not covered by any signature, so existing signatures and
            // timestamps stay valid.
            SignedData updated = new SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(),
                    signedData.getCertificates(), new DERSet(revocationInfos), signedData.getSignerInfos());
            // The whole SignedData is rebuilt from DER. DER orders the elements of a SET by
            // encoding, so storage order can differ from insertion order. The signed content is
            // carried over, so a detached CMS keeps it for the archive timestamp.
            return new CMSSignedData(cms.getSignedContent(),
                    new ContentInfo(contentInfo.getContentType(), updated).getDEREncoded());
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot embed revocation into SignedData.crls", e);
        }
    }

    /**
     * For each signer, adds an id-aa-ets-archiveTimestamp-v3 unsigned attribute holding a
     * DER-encoded TimeStampToken. The ATSHashIndex value is embedded inside the TimeStampToken
     * as the unsigned attribute id-aa-ATSHashIndex-v3.
     */
    private CMSSignedData addArchiveTimestamp(CMSSignedData cms) throws AdesException {
        // Checked first, so LTA fails without a TSP source even when the LT step succeeded.
        if (tspSource == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "LTA level requires a TspSource");
        }
        try {
            CertStore certStore = cms.getCertificatesAndCRLs("Collection", provider.getName());
            List<SignerInformation> updated = new ArrayList<SignerInformation>();
            for (SignerInformation signer : signers(cms)) {
                // The index and the imprint are computed from the CMS as it is before this archive
                // timestamp is added, so they cover the signer's current unsigned attributes,
                // certificates and crls.
                DigestAlgorithm digestAlgorithm = archiveDigestAlgorithm(signer, certStore);
                // The same index attribute feeds the imprint and is embedded in the token;
                // validation reads it back from the token to recompute the identical input.
                Attribute hashIndex = buildAtsHashIndex(cms, signer, digestAlgorithm);
                byte[] imprintInput = archiveTimestampInput(cms, signer, digestAlgorithm, hashIndex);
                byte[] imprint = digestAlgorithm.digest(imprintInput, provider.getName());
                TimeStampToken token = tspSource.getTimeStamp(digestAlgorithm, imprint);
                // The index is added to the token after issuance as an unsigned attribute of the
                // TSA signer, so the TSA's signature is not affected.
                TimeStampToken tokenWithIndex = embedHashIndex(token, hashIndex);
                Attribute archive = new Attribute(ID_AA_ETS_ARCHIVE_TIMESTAMP_V3,
                        new DERSet(ASN1Object.fromByteArray(tokenWithIndex.getEncoded())));
                // Appended rather than merged, so earlier archive timestamps of the same type
                // remain; merging by type would replace them.
                updated.add(addSeparateUnsignedAttribute(signer, archive));
            }
            // Every signer's index is computed against the same input CMS, and all updated signers
            // are put in place in one replacement.
            return CMSSignedData.replaceSigners(cms, new SignerInformationStore(updated));
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot add archive timestamp", e);
        }
    }

    /** The TSP source's preferred digest, else the signer certificate's, else SHA-256. */
    private DigestAlgorithm archiveDigestAlgorithm(SignerInformation signer, CertStore certStore)
            throws AdesException {
        // Same digest rule as addTimestamps: TSP preference, then the signer certificate's
        // algorithm, then SHA-256.
        DigestAlgorithm preferred = tspSource.getPreferredDigestAlgorithm();
        if (preferred != null) {
            return preferred;
        }
        X509Certificate certificate = findCertificate(certStore, signer.getSID());
        return certificate != null
                ? SignatureAlgorithm.forCertificate(certificate).getDigestAlgorithm()
                : DigestAlgorithm.SHA256;
    }

    /**
     * ATSHashIndex-v3 value:
     * {@code SEQUENCE { hashIndAlgorithm, certificatesHashIndex, crlsHashIndex,
     * unsignedAttrValuesHashIndex } }, each index a SEQUENCE OF OCTET STRING.
     */
    private Attribute buildAtsHashIndex(CMSSignedData cms, SignerInformation signer,
                                        DigestAlgorithm digestAlgorithm) throws AdesException {
        try {
            // The SignedData is decoded from the full encoding, so the certificates and crls are
            // hashed exactly as stored.
            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded())).getContent());
            ASN1EncodableVector certHashes = hashesOf(signedData.getCertificates(), digestAlgorithm);
            ASN1EncodableVector crlHashes = hashesOf(signedData.getCRLs(), digestAlgorithm);
            ASN1EncodableVector attrHashes = unsignedAttrValueHashes(signer, digestAlgorithm);

            ASN1EncodableVector index = new ASN1EncodableVector();
            // The leading AlgorithmIdentifier is always written, so an index built here has four
            // elements and validateAtsHashIndex reads its fields from position 1.
            index.add(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm.getOid())));
            index.add(new DERSequence(certHashes));
            index.add(new DERSequence(crlHashes));
            index.add(new DERSequence(attrHashes));
            return new Attribute(ID_AA_ATS_HASH_INDEX_V3, new DERSet(new DERSequence(index)));
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, "Cannot build ATSHashIndex", e);
        }
    }

    /** Hashes of the DER encoding of each element of the set, in storage order. */
    private ASN1EncodableVector hashesOf(ASN1Set set, DigestAlgorithm digestAlgorithm)
            throws AdesException {
        // A null set gives an empty vector, so a CMS without crls yields an empty crlsHashIndex
        // rather than an error. Example: three embedded certificates give three OCTET STRINGs in
        // stored order.
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        if (set == null) {
            return hashes;
        }
        for (int i = 0; i < set.size(); i++) {
            // Each element is encoded to DER before hashing, so the hash matches the element's
            // canonical encoding.
            byte[] der = set.getObjectAt(i).getDERObject().getDEREncoded();
            hashes.add(new DEROctetString(digestAlgorithm.digest(der, provider.getName())));
        }
        return hashes;
    }

    /** Hashes of attrType || attrValue for each value of the signer's unsigned attributes,
     * in storage order. */
    private ASN1EncodableVector unsignedAttrValueHashes(SignerInformation signer,
                                                        DigestAlgorithm digestAlgorithm)
            throws AdesException {
        // One hash per attribute value, not per attribute: an attribute with two values adds two
        // entries. A signer without unsigned attributes gives an empty vector.
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (unsigned == null) {
            return hashes;
        }
        ASN1EncodableVector attributes = unsigned.toASN1EncodableVector();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attribute = Attribute.getInstance(attributes.get(i));
            byte[] type = attribute.getAttrType().getDERObject().getDEREncoded();
            for (int j = 0; j < attribute.getAttrValues().size(); j++) {
                byte[] value = attribute.getAttrValues().getObjectAt(j).getDERObject().getDEREncoded();
                // Builds the DER of the type followed by the DER of the value, then hashes that
                // concatenation.
                byte[] concat = new byte[type.length + value.length];
                System.arraycopy(type, 0, concat, 0, type.length);
                System.arraycopy(value, 0, concat, type.length, value.length);
                hashes.add(new DEROctetString(digestAlgorithm.digest(concat, provider.getName())));
            }
        }
        return hashes;
    }

    /**
     * Imprint input: eContentType DER, then the content hash, then each SignerInfo field except
     * unsignedAttrs, then the ATSHashIndex value DER. Creation and validation must assemble
     * exactly the same bytes, in this order.
     */
    private byte[] archiveTimestampInput(CMSSignedData cms, SignerInformation signer,
                                         DigestAlgorithm digestAlgorithm, Attribute hashIndex)
            throws AdesException {
        try {
            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded())).getContent());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // the eContentType field
            out.write(signedData.getEncapContentInfo().getContentType().getDEREncoded());
            // the hash of the signed content
            CMSProcessable content = cms.getSignedContent();
            // A detached CMS without its content cannot be covered. Content that is not a byte
            // array gives the hash of a zero-length input.
            if (content == null) {
                throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                        "Detached CMS: pass the original content to extend");
            }
            byte[] contentBytes = content.getContent() instanceof byte[]
                    ? (byte[]) content.getContent() : new byte[0];
            // The content is hashed with the archive digest algorithm, which can differ from the
            // signer's own digest algorithm.
            out.write(digestAlgorithm.digest(contentBytes, provider.getName()));
            // the SignerInfo fields as encoded, without the unsigned attributes
            ASN1Sequence signerInfo = rawSignerInfo(signedData, signer);
            // Top-level SignerInfo fields are written one by one; signedAttrs carries tag [0] and
            // is kept, while only the [1] field is skipped.
            for (int i = 0; i < signerInfo.size(); i++) {
                DERObject element = signerInfo.getObjectAt(i).getDERObject();
                if (element instanceof ASN1TaggedObject && ((ASN1TaggedObject) element).getTagNo() == 1) {
                    continue; // unsignedAttrs
                }
                out.write(element.getDEREncoded());
            }
            // the ATSHashIndex attribute value
            out.write(hashIndex.getAttrValues().getObjectAt(0).getDERObject().getDEREncoded());
            // The result depends only on the content, the signed SignerInfo fields and the index
            // value, so attributes or crls added later do not change it.
            return out.toByteArray();
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot compute archive timestamp imprint", e);
        }
    }

    /** The SignerInfo as encoded in the SignedData, matched by signer identifier. */
    private ASN1Sequence rawSignerInfo(SignedData signedData, SignerInformation signer) throws AdesException {
        try {
            // The match is made on the DER encoding of the signer identifier; if two SignerInfos
            // share an identifier, the first one found is returned.
            byte[] wantSid = signer.toSignerInfo().getSID().getDERObject().getDEREncoded();
            ASN1Set signerInfos = signedData.getSignerInfos();
            for (int i = 0; i < signerInfos.size(); i++) {
                // Each SignerInfo is expected to be a SEQUENCE; any other element fails the cast
                // and becomes CMS_FAILED.
                ASN1Sequence candidate = (ASN1Sequence) signerInfos.getObjectAt(i).getDERObject();
                byte[] sid = SignerInfo.getInstance(candidate).getSID().getDERObject().getDEREncoded();
                if (Arrays.equals(sid, wantSid)) {
                    return candidate;
                }
            }
            throw new AdesException(AdesErrorCode.CMS_FAILED, "SignerInfo not found for archive timestamp");
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    /**
     * Adds id-aa-ATSHashIndex-v3 as an unsigned attribute of the timestamp token's own signer.
     */
    private TimeStampToken embedHashIndex(TimeStampToken token, Attribute hashIndex) throws AdesException {
        try {
            // Works on the token's CMS form, because attributes can only be replaced through
            // SignerInformation.
            CMSSignedData tst = token.toCMSSignedData();
            // Only the first signer is updated; the rebuilt token holds that one signer.
            SignerInformation tsSigner = signers(tst).iterator().next();
            // Merging by type replaces any ATSHashIndex the token already had.
            SignerInformation modified = mergeUnsignedAttribute(tsSigner, hashIndex);
            CMSSignedData updatedTst = CMSSignedData.replaceSigners(tst,
                    new SignerInformationStore(Collections.singletonList(modified)));
            return new TimeStampToken(updatedTst);
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED,
                    "Cannot embed ATSHashIndex into timestamp token", e);
        }
    }

    /**
     * Unlike mergeUnsignedAttribute, this appends, so several attributes of the same type can
     * coexist on one signer.
     */
    private SignerInformation addSeparateUnsignedAttribute(SignerInformation signer, Attribute attribute) {
        AttributeTable existing = signer.getUnsignedAttributes();
        ASN1EncodableVector attributes = existing != null ? existing.toASN1EncodableVector()
                : new ASN1EncodableVector();
        attributes.add(attribute);
        return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new DERSet(attributes)));
    }

    @Override
    public ValidationReport validate(AdesDocument signedDocument) throws AdesException {
        // Without content a detached CMS throws INVALID_PARAMETER instead of producing a report.
        return validate(signedDocument, null);
    }

    @Override
    public ValidationReport validate(AdesDocument signedDocument, AdesDocument detachedContent)
            throws AdesException {
        byte[] cmsBytes = readBytes(signedDocument);
        CMSSignedData cms = parse(cmsBytes);
        try {
            // A detached CMS is parsed again with the caller's content so signer verification can
            // check the message digest.
            if (cms.getSignedContent() == null) {
                if (detachedContent == null) {
                    throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                            "Detached CMS: pass the original content to validate");
                }
                cms = new CMSSignedData(new CMSProcessableByteArray(readBytes(detachedContent)), cmsBytes);
            }
            CertStore certStore = cms.getCertificatesAndCRLs("Collection", provider.getName());
            Collection<SignerInformation> signers = signers(cms);
            // A CMS without signers is a format error rather than an empty report.
            if (signers.isEmpty()) {
                throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "No signers in CMS");
            }
            List<SignatureReport> reports = new ArrayList<SignatureReport>();
            for (SignerInformation signer : signers) {
                // Each signer is validated on its own; problems inside validateSigner become that
                // signer's report instead of aborting the others.
                reports.add(validateSigner(cms, signer, certStore));
            }
            return new ValidationReport(reports);
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.VALIDATION_FAILED, e);
        }
    }

    /** INDETERMINATE/SIGNING_CERTIFICATE_CONSTRAINTS when the configured constraints are violated. */
    private SignatureReport checkCertificateConstraints(SignatureReport.Builder report,
                                                        X509Certificate certificate) {
        // Returns null when there is no verifier, no constraints, or no violation; the caller then
        // decides whether to record a pass.
        if (certificateVerifier != null && certificateVerifier.getCertificateConstraints() != null) {
            List<String> violations = certificateVerifier.getCertificateConstraints().check(certificate);
            if (!violations.isEmpty()) {
                // All violations are joined with "; " into one message, so the report lists every
                // failed constraint at once.
                return report.indeterminate(SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS,
                        "Signing certificate: " + String.join("; ", violations)).build();
            }
        }
        return null;
    }

    /** SigningTime signed attribute value; null when absent or unreadable. */
    private Date claimedSigningTime(SignerInformation signer) {
        // Only the first signingTime value is read; an absent attribute or one that cannot be
        // parsed gives null instead of an error.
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

    private SignatureReport validateSigner(CMSSignedData cms, SignerInformation signer, CertStore certStore) {
        // FORMAT is recorded as passed at once, because the CMS was already parsed as SignedData
        // by the caller.
        SignatureReport.Builder report = SignatureReport.builder();
        report.passed(Check.FORMAT);
        try {
            // The signer certificate is searched for only among the certificates embedded in the
            // CMS.
            X509Certificate certificate = findCertificate(certStore, signer.getSID());
            if (certificate == null) {
                return report.indeterminate(SubIndication.NO_SIGNING_CERTIFICATE_FOUND,
                        "Signer certificate not embedded in CMS").build();
            }
            report.signerCertificate(certificate);
            report.claimedSigningTime(claimedSigningTime(signer));

            boolean cryptoValid;
            try {
                // An expired or not-yet-valid certificate during verification ends with
                // OUT_OF_BOUNDS_NO_POE before any timestamp is examined.
                cryptoValid = signer.verify(certificate, provider.getName());
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                // no proof of existence is available at this point
                return report.indeterminate(SubIndication.OUT_OF_BOUNDS_NO_POE,
                        "Signer certificate outside its validity period at the claimed signing time").build();
            } catch (CMSSignerDigestMismatchException e) {
                // the content does not match the signed message-digest attribute
                cryptoValid = false;
            }
            // A digest mismatch and a bad signature value both end here as SIG_CRYPTO_FAILURE.
            if (!cryptoValid) {
                return report.invalid(SubIndication.SIG_CRYPTO_FAILURE, "Signature value does not verify").build();
            }
            report.passed(Check.CRYPTOGRAPHIC_SIGNATURE);

            // ESS signing-certificate-v2 reference must match the signer certificate
            String essError = checkSigningCertificateReference(signer, certificate);
            // checkSigningCertificateReference returns null when the attribute is absent, so
            // signatures without it pass this check.
            if (essError != null) {
                return report.invalid(SubIndication.CERT_HASH_MISMATCH, essError).build();
            }
            report.passed(Check.SIGNING_CERTIFICATE);

            SignatureReport constraintsFailure = checkCertificateConstraints(report, certificate);
            if (constraintsFailure != null) {
                return constraintsFailure;
            }
            // CERTIFICATE_CONSTRAINTS is recorded only when constraints are configured; without
            // them the check is neither passed nor failed.
            if (certificateVerifier != null && certificateVerifier.getCertificateConstraints() != null) {
                report.passed(Check.CERTIFICATE_CONSTRAINTS);
            }

            // Defaults before any timestamp: level B, the current time as best signature time, and
            // no proof of existence.
            SignatureLevel detectedLevel = SignatureLevel.B;
            TimestampReport timestampReport = null;
            Date bestSignatureTime = new Date();
            boolean poeByTimestamp = false;
            TimeStampToken token = extractTimestampToken(signer);
            if (token != null) {
                detectedLevel = SignatureLevel.T;
                // The timestamp imprint is compared against the signature value, the same bytes
                // addTimestamps hashed.
                timestampReport = verifyTimestamp(token, signer.getSignature(),
                        TimestampReport.Type.SIGNATURE);
                report.addTimestampReport(timestampReport);
                if (timestampReport.isValid()) {
                    // A valid timestamp replaces the current time with its generation time and
                    // marks proof of existence, which changes the later validity and revocation
                    // decisions.
                    bestSignatureTime = timestampReport.getGenTime();
                    poeByTimestamp = true;
                }
            }

            // embedded revocation evidence raises the detected level to LT
            List<RevocationToken> embeddedRevocation = new ArrayList<RevocationToken>(otherRevocationOcsp(cms));
            for (X509CRL crl : embeddedCrls(certStore)) {
                embeddedRevocation.add(new CrlToken(crl));
            }
            if (!embeddedRevocation.isEmpty()) {
                detectedLevel = SignatureLevel.LT;
            }
            // Level and best time are recorded before the timestamp-failure return, so that report
            // carries them as well.
            report.detectedLevel(detectedLevel).bestSignatureTime(bestSignatureTime, poeByTimestamp);

            if (token != null && !timestampReport.isValid()) {
                return report.indeterminate(SubIndication.TIMESTAMP_INVALID,
                        "Signature timestamp token failed verification").build();
            }

            // Everything that follows needs trust anchors; without them the result is
            // CHAIN_INCOMPLETE and archive timestamps are never examined.
            if (certificateVerifier != null && certificateVerifier.hasTrustAnchors()) {
                // the TSA that issued the timestamp token must validate at gen-time
                if (token != null) {
                    SignatureReport tsaFailure = validateTimestampAuthority(token, timestampReport,
                            embeddedCertificates(certStore), embeddedRevocation, report,
                            detectedLevel, "Signature");
                    if (tsaFailure != null) {
                        return tsaFailure;
                    }
                }

                // every present archive timestamp must verify
                List<TimeStampToken> archives = extractArchiveTimestamps(signer);
                if (!archives.isEmpty()) {
                    // LTA is detected only inside this branch, so without trust anchors an
                    // archive-timestamped signature still reports T or LT.
                    detectedLevel = SignatureLevel.LTA;
                    report.detectedLevel(detectedLevel);
                    for (TimeStampToken archive : archives) {
                        // Archive timestamps are checked in stored order, and the first failure
                        // ends validation of this signer.
                        SignatureReport failed = verifyArchiveTimestamp(cms, signer, certStore,
                                archive, embeddedCertificates(certStore), embeddedRevocation,
                                report, detectedLevel);
                        if (failed != null) {
                            return failed;
                        }
                    }
                }

                // Failing timestamps have already returned, so reaching this point with any
                // timestamp means all of them verified.
                if (token != null || !archives.isEmpty()) {
                    report.passed(Check.TIMESTAMP);
                }

                try {
                    // Validity is checked at the best signature time: with a valid timestamp, a
                    // certificate that has expired since then still passes as long as the
                    // generation time falls inside its validity period.
                    certificate.checkValidity(bestSignatureTime);
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    return report.indeterminate(SubIndication.OUT_OF_BOUNDS_NO_POE,
                            "Signer certificate outside its validity period at " + bestSignatureTime).build();
                }
                report.passed(Check.CERTIFICATE_VALIDITY);

                List<X509Certificate> chain;
                try {
                    // The chain is built at the best signature time from the embedded
                    // certificates; a build error becomes CHAIN_INCOMPLETE with that error's
                    // message.
                    chain = certificateVerifier.buildChain(certificate,
                            embeddedCertificates(certStore), bestSignatureTime);
                } catch (AdesException e) {
                    return report.indeterminate(SubIndication.CHAIN_INCOMPLETE, e.getMessage()).build();
                }
                report.certificateChain(chain);
                report.passed(Check.CERTIFICATE_CHAIN);
                // The verifier decides whether revocation is checked; when it is off, REVOCATION
                // is neither passed nor failed.
                if (certificateVerifier.isRevocationEnabled()) {
                    SignatureReport failed = checkRevocation(report, chain, embeddedRevocation,
                            bestSignatureTime, poeByTimestamp);
                    if (failed != null) {
                        return failed;
                    }
                    report.passed(Check.REVOCATION);
                }
                return report.valid().build();
            }
            return report.indeterminate(SubIndication.CHAIN_INCOMPLETE,
                    "No trust anchors configured").build();
        } catch (Exception e) {
            return report.indeterminate(SubIndication.UNSUPPORTED,
                    e.getClass().getSimpleName() + ": " + e.getMessage()).build();
        }
    }

    private SignatureReport checkRevocation(SignatureReport.Builder report, List<X509Certificate> chain,
                                            List<RevocationToken> embeddedTokens, Date bestSignatureTime,
                                            boolean poeByTimestamp)
            throws AdesException {
        // Same leaf-to-root walk and exemptions as collectRevocation, so evidence embedded at LT
        // lines up with the certificates checked here.
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate certificate = chain.get(i);
            // self-issued certificates and id-pkix-ocsp-nocheck responders are exempt
            if (isSelfIssued(certificate) || CertPathValidator.hasOcspNoCheck(certificate)) {
                continue;
            }
            X509Certificate issuer = i + 1 < chain.size() ? chain.get(i + 1) : certificate;
            // Embedded evidence is preferred; the verifier's online sources are asked only when no
            // embedded token applies, covers the time and verifies.
            RevocationToken token = selectToken(embeddedTokens, certificate, issuer, bestSignatureTime);
            if (token == null) {
                token = certificateVerifier.getRevocationToken(certificate, issuer, bestSignatureTime);
            }
            if (token == null) {
                return report.indeterminate(SubIndication.REVOCATION_DATA_MISSING,
                        "No revocation data covering " + bestSignatureTime + " for "
                                + certificate.getSubjectX500Principal()).build();
            }
            // Evidence is recorded before the status is judged, so the report shows the token even
            // when the signer fails.
            report.addRevocationInfo(RevocationInfo.from(token, certificate));
            RevocationStatus status = token.getStatus(certificate);
            if (status == RevocationStatus.GOOD) {
                continue;
            }
            if (status == RevocationStatus.REVOKED) {
                Date revocationDate = token.getRevocationDate(certificate);
                // A revoked certificate stays acceptable only with proof of existence, a known
                // revocation date and a best time strictly before it. Example: timestamp before
                // revocation continues; no timestamp gives REVOKED_NO_POE; timestamp at or after
                // revocation gives CERT_REVOKED.
                if (!poeByTimestamp || revocationDate == null || !bestSignatureTime.before(revocationDate)) {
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
                // else: proven signed before revocation — still valid
                continue;
            }
            // Any status other than GOOD or REVOKED is treated as missing data and stops the check
            // as indeterminate.
            return report.indeterminate(SubIndication.REVOCATION_DATA_MISSING,
                    "Revocation status UNKNOWN for " + certificate.getSubjectX500Principal()).build();
        }
        return null;
    }

    /** Newest applicable token covering the reference time; CRLs must verify against the issuer key. */
    private RevocationToken selectToken(List<RevocationToken> tokens, X509Certificate certificate,
                                        X509Certificate issuer, Date referenceTime) {
        // Tokens are filtered by applicability, by time coverage and by signature, and the one
        // with the latest production date wins; ties keep the first one found.
        RevocationToken best = null;
        for (RevocationToken token : tokens) {
            if (!token.isApplicableTo(certificate) || !token.coversTime(referenceTime)) {
                continue;
            }
            // CRLs must verify against the issuer's key before they are used, OCSP responses
            // against the issuer or its delegated responder.
            if (!token.verifySignature(issuer, provider.getName())) {
                continue;
            }
            if (best == null || after(token.getProductionDate(), best.getProductionDate())) {
                best = token;
            }
        }
        return best;
    }

    private static boolean after(Date a, Date b) {
        // A null date never counts as later, and any date is later than null. Example: a=null, b=x
        // gives false; a=x, b=null gives true.
        return a != null && (b == null || a.after(b));
    }

    private CMSSignedData parse(byte[] data) throws AdesException {
        try {
            return new CMSSignedData(data);
        } catch (CMSException | IllegalStateException e) {
            throw new AdesException(AdesErrorCode.FORMAT_FAILURE, "Not a CMS SignedData structure", e);
        }
    }

    @SuppressWarnings("unchecked")
    private Collection<SignerInformation> signers(CMSSignedData cms) {
        // Copied into a new list, so callers can iterate while building replacement signer lists
        // without touching the CMS's own store.
        return new ArrayList<SignerInformation>(cms.getSignerInfos().getSigners());
    }

    @SuppressWarnings("unchecked")
    private X509Certificate findCertificate(CertStore certStore, X509CertSelector selector) throws AdesException {
        try {
            Collection<? extends Certificate> found = certStore.getCertificates(selector);
            // Only the first matching certificate is returned; null means the CMS does not embed
            // it.
            return found.isEmpty() ? null : (X509Certificate) found.iterator().next();
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<X509Certificate> embeddedCertificates(CertStore certStore) throws AdesException {
        try {
            List<X509Certificate> result = new ArrayList<X509Certificate>();
            // A null selector returns every certificate in the store; non-X.509 entries are
            // dropped.
            for (Certificate c : certStore.getCertificates(null)) {
                if (c instanceof X509Certificate) {
                    result.add((X509Certificate) c);
                }
            }
            return result;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<X509CRL> embeddedCrls(CertStore certStore) throws AdesException {
        try {
            List<X509CRL> result = new ArrayList<X509CRL>();
            // Only CRLs visible through the CertStore are listed; OCSP responses in crls are read
            // separately by otherRevocationOcsp.
            for (CRL crl : certStore.getCRLs(null)) {
                if (crl instanceof X509CRL) {
                    result.add((X509CRL) crl);
                }
            }
            return result;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }

    /** Replaces-or-adds an unsigned attribute, returning an updated SignerInformation. */
    private SignerInformation mergeUnsignedAttribute(SignerInformation signer, Attribute attribute) {
        AttributeTable existing = signer.getUnsignedAttributes();
        Hashtable<DERObjectIdentifier, Object> table = existing != null
                ? new Hashtable<DERObjectIdentifier, Object>(existing.toHashtable())
                : new Hashtable<DERObjectIdentifier, Object>();
        // Keyed by type, so an existing attribute of the same type is replaced; used for the
        // signature timestamp and the token's ATSHashIndex, where one value is wanted.
        table.put(attribute.getAttrType(), attribute);
        return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(table));
    }

    private TimeStampToken extractTimestampToken(SignerInformation signer) throws AdesException {
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (unsigned == null) {
            return null;
        }
        // get returns a single attribute of this type, and only its first value is parsed, so at
        // most one signature timestamp is considered.
        Attribute attribute = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        try {
            // The value is encoded and parsed as a complete CMS SignedData to rebuild the token.
            byte[] tokenBytes = attribute.getAttrValues().getObjectAt(0).getDERObject().getEncoded();
            return new TimeStampToken(new CMSSignedData(tokenBytes));
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot parse signature timestamp token", e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<TimeStampToken> extractArchiveTimestamps(SignerInformation signer) throws AdesException {
        List<TimeStampToken> result = new ArrayList<TimeStampToken>();
        AttributeTable unsigned = signer.getUnsignedAttributes();
        if (unsigned == null) {
            return result;
        }
        // Every archive timestamp attribute and every value in it are collected; one value that
        // cannot be parsed fails the whole extraction.
        ASN1EncodableVector attributes = unsigned.getAll(ID_AA_ETS_ARCHIVE_TIMESTAMP_V3);
        try {
            for (int a = 0; a < attributes.size(); a++) {
                Attribute attribute = Attribute.getInstance(attributes.get(a));
                for (int i = 0; i < attribute.getAttrValues().size(); i++) {
                    byte[] tokenBytes = attribute.getAttrValues().getObjectAt(i).getDERObject().getEncoded();
                    result.add(new TimeStampToken(new CMSSignedData(tokenBytes)));
                }
            }
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot parse archive timestamp token", e);
        }
        return result;
    }

    /** Verifies an archive timestamp: ATSHashIndex presence, token signature and imprint, index
     * references, then the TSA; returns the failed report or null. */
    private SignatureReport verifyArchiveTimestamp(CMSSignedData cms, SignerInformation signer,
                                                   CertStore certStore, TimeStampToken archive,
                                                   List<X509Certificate> embeddedCerts,
                                                   List<RevocationToken> embeddedRevocation,
                                                   SignatureReport.Builder report,
                                                   SignatureLevel detectedLevel)
            throws AdesException {
        AttributeTable tokenAttrs = archive.getUnsignedAttributes();
        // The index is read from the token's unsigned attributes, where embedHashIndex placed it
        // during creation.
        Attribute hashIndex = tokenAttrs == null ? null : tokenAttrs.get(ID_AA_ATS_HASH_INDEX_V3);
        if (hashIndex == null) {
            return report.detectedLevel(detectedLevel).bestSignatureTime(new Date(), false)
                    .indeterminate(SubIndication.TIMESTAMP_INVALID, "Archive timestamp has no ATSHashIndex").build();
        }
        // The digest comes from the token's message imprint algorithm, so validation follows
        // whatever choice was made at creation.
        DigestAlgorithm digestAlgorithm = DigestAlgorithm.forOid(
                archive.getTimeStampInfo().getMessageImprintAlgOID());
        // The input is recomputed from the current CMS with the index embedded in the token;
        // because unsigned attributes and crls enter only through that index, later additions do
        // not change it.
        byte[] imprintInput = archiveTimestampInput(cms, signer, digestAlgorithm, hashIndex);
        TimestampReport timestampReport = verifyTimestamp(archive, imprintInput,
                TimestampReport.Type.ARCHIVE);
        report.addTimestampReport(timestampReport);
        if (!timestampReport.isValid()) {
            return report.detectedLevel(detectedLevel).bestSignatureTime(new Date(), false)
                    .indeterminate(SubIndication.TIMESTAMP_INVALID, "Archive timestamp failed verification").build();
        }

        // every hash referenced by the ATSHashIndex must resolve within the CMS
        String indexError = validateAtsHashIndex(cms, signer, hashIndex, digestAlgorithm);
        // The index is checked only after the token's signature and imprint pass, so a broken
        // token reports the imprint failure first.
        if (indexError != null) {
            return report.detectedLevel(detectedLevel).bestSignatureTime(new Date(), false)
                    .indeterminate(SubIndication.TIMESTAMP_INVALID,
                            "Archive timestamp ATSHashIndex: " + indexError).build();
        }
        // the archive timestamp's TSA must validate at gen-time like a signature timestamp's
        return validateTimestampAuthority(archive, timestampReport, embeddedCerts,
                embeddedRevocation, report, detectedLevel, "Archive");
    }

    /**
     * The index is checked as a subset: elements added later, such as more certificates, CRLs or
     * newer archive timestamps, are allowed, but removing a referenced element fails.
     */
    private String validateAtsHashIndex(CMSSignedData cms, SignerInformation signer,
                                        Attribute hashIndex, DigestAlgorithm digestAlgorithm)
            throws AdesException {
        try {
            ASN1Sequence index = (ASN1Sequence) hashIndex.getAttrValues().getObjectAt(0).getDERObject();
            // Example: an index built by buildAtsHashIndex has four elements, so base is 1 and the
            // certificate, CRL and attribute indices are read at positions 1, 2 and 3.
            int base = index.size() >= 4 ? 1 : 0; // skip the leading hash AlgorithmIdentifier when present

            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded())).getContent());
            String certError = checkIndexSubset("certificatesHashIndex",
                    (ASN1Sequence) index.getObjectAt(base).getDERObject(),
                    hashSet(hashesOf(signedData.getCertificates(), digestAlgorithm)));
            if (certError != null) {
                return certError;
            }
            String crlError = checkIndexSubset("crlsHashIndex",
                    (ASN1Sequence) index.getObjectAt(base + 1).getDERObject(),
                    hashSet(hashesOf(signedData.getCRLs(), digestAlgorithm)));
            if (crlError != null) {
                return crlError;
            }
            return checkIndexSubset("unsignedAttrValuesHashIndex",
                    (ASN1Sequence) index.getObjectAt(base + 2).getDERObject(),
                    hashSet(unsignedAttrValueHashes(signer, digestAlgorithm)));
        } catch (AdesException e) {
            throw e;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, "Cannot parse ATSHashIndex", e);
        }
    }

    /** Every hash referenced by the index must occur in the CMS collection (subset check over
     * digest values, independent of ordering). */
    private String checkIndexSubset(String field, ASN1Sequence indexHashes, Set<String> present) {
        // Each referenced hash is compared as a hex string against the hashes recomputed from the
        // CMS; the first one missing ends the check.
        for (int i = 0; i < indexHashes.size(); i++) {
            byte[] h = ((ASN1OctetString) indexHashes.getObjectAt(i).getDERObject()).getOctets();
            if (!present.contains(hex(h))) {
                return field + " references an element not present in the signature";
            }
        }
        return null;
    }

    private static Set<String> hashSet(ASN1EncodableVector hashes) {
        // Duplicate hashes collapse, which is fine for a membership check.
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < hashes.size(); i++) {
            set.add(hex(((ASN1OctetString) hashes.get(i)).getOctets()));
        }
        return set;
    }

    private static String hex(byte[] b) {
        // Two lowercase hex digits per byte, high nibble first. Example: 0x0A gives "0a", and the
        // byte -1 gives "ff", because masking with 0xF keeps only the low four bits after the
        // shift.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16))
                    .append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    private TimestampReport verifyTimestamp(TimeStampToken token, byte[] timestampedData,
                                            TimestampReport.Type type) {
        // Read first, so the report carries the generation time even when both checks below fail.
        Date genTime = token.getTimeStampInfo().getGenTime();
        boolean signatureValid = false;
        X509Certificate tsaCertificate = null;
        try {
            CertStore tokenStore = token.getCertificatesAndCRLs("Collection", provider.getName());
            @SuppressWarnings("unchecked")
            Collection<? extends Certificate> candidates = tokenStore.getCertificates(token.getSID());
            // When the TSA certificate is not embedded, the signature stays invalid and no TSA
            // certificate is reported, so validateTimestampAuthority skips the path check.
            if (!candidates.isEmpty()) {
                tsaCertificate = (X509Certificate) candidates.iterator().next();
                signatureValid = Timestamps.verifySignature(token, tsaCertificate, provider);
            }
        } catch (Exception e) {
            signatureValid = false;
        }
        boolean imprintValid = false;
        try {
            String imprintOid = token.getTimeStampInfo().getMessageImprintAlgOID();
            // The imprint algorithm OID is passed straight to the provider as the digest name, and
            // any lookup or digest failure counts as an imprint mismatch.
            MessageDigest digest = MessageDigest.getInstance(imprintOid, provider.getName());
            imprintValid = Arrays.equals(digest.digest(timestampedData),
                    token.getTimeStampInfo().getMessageImprintDigest());
        } catch (Exception e) {
            imprintValid = false;
        }
        // Signature and imprint results are kept separately in the report, which decides validity
        // from them.
        return new TimestampReport(type, genTime, signatureValid, imprintValid, tsaCertificate);
    }

    /** The id-aa-signingCertificateV2 hash, when present, must match the signer certificate. */
    private String checkSigningCertificateReference(SignerInformation signer, X509Certificate certificate) {
        AttributeTable signedAttributes = signer.getSignedAttributes();
        if (signedAttributes == null) {
            return null; // no signed attributes, nothing to check
        }
        Attribute attribute = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attribute == null) {
            return null;
        }
        try {
            SigningCertificateV2 signingCertificate = SigningCertificateV2
                    .getInstance(attribute.getAttrValues().getObjectAt(0));
            // Only the first ESSCertIDv2 is compared with the signer certificate.
            ESSCertIDv2 essCertId = signingCertificate.getCerts()[0];
            String hashOid = essCertId.getHashAlgorithm().getObjectId().getId();
            // The hash algorithm is taken from the attribute, so references written with another
            // digest are still checked correctly.
            MessageDigest digest = MessageDigest.getInstance(hashOid, provider.getName());
            byte[] actual = digest.digest(certificate.getEncoded());
            if (Arrays.equals(actual, essCertId.getCertHash())) {
                return null;
            }
            return "signing-certificate-v2 hash does not match the signer certificate";
        } catch (Exception e) {
            // A parse failure is returned as a message, which validateSigner reports as
            // CERT_HASH_MISMATCH.
            return "Cannot evaluate signing-certificate-v2 attribute: " + e.getMessage();
        }
    }

    private OCSPResponse ocspResponse(OcspToken ocsp) throws AdesException {
        try {
            // id-ri-ocsp-response carries a full OCSPResponse, so the basic response encoding is
            // wrapped with the basic response type and a successful status.
            ResponseBytes responseBytes = new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                    new DEROctetString(ocsp.getEncoded()));
            return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), responseBytes);
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, "Cannot encode OCSP response", e);
        }
    }

    private boolean hasEmbeddedRevocation(CMSSignedData cms) throws AdesException {
        try {
            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded())).getContent());
            // Any element counts, whether a CRL or an "other" revocation entry.
            return signedData.getCRLs() != null && signedData.getCRLs().size() > 0;
        } catch (Exception e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, "Cannot inspect SignedData.crls", e);
        }
    }

    /** Returns the id-ri-ocsp-response values found in SignedData.crls as OCSP evidence. */
    private List<OcspToken> otherRevocationOcsp(CMSSignedData cms) {
        // Only [1]-tagged entries whose identifier is id-ri-ocsp-response are read; plain CRLs are
        // skipped. A malformed entry ends the scan and keeps the responses already collected.
        List<OcspToken> result = new ArrayList<OcspToken>();
        try {
            SignedData signedData = SignedData.getInstance(
                    ContentInfo.getInstance(ASN1Object.fromByteArray(cms.getEncoded())).getContent());
            if (signedData.getCRLs() == null) {
                return result;
            }
            for (int i = 0; i < signedData.getCRLs().size(); i++) {
                DEREncodable item = signedData.getCRLs().getObjectAt(i);
                if (item.getDERObject() instanceof ASN1TaggedObject) {
                    ASN1TaggedObject tagged = (ASN1TaggedObject) item.getDERObject();
                    if (tagged.getTagNo() == 1) {
                        ASN1Sequence other = ASN1Sequence.getInstance(tagged, false);
                        if (ID_RI_OCSP_RESPONSE.equals(other.getObjectAt(0))) {
                            ResponseBytes rb = OCSPResponse
                                    .getInstance(other.getObjectAt(1)).getResponseBytes();
                            result.add(new OcspToken(new BasicOCSPResp(BasicOCSPResponse.getInstance(
                                    ASN1Object.fromByteArray(rb.getResponse().getOctets())))));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore malformed embedded revocation
        }
        return result;
    }

    private static boolean isSelfIssued(X509Certificate certificate) {
        // Self-issued means the subject and issuer names are equal; keys and signatures are not
        // compared.
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    private static SigningCredential requireCredential(CadesSignatureParameters parameters) throws AdesException {
        if (parameters == null || parameters.getCredential() == null) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER, "Signing credential is required");
        }
        SigningCredential credential = parameters.getCredential();
        // The constraints in the parameters are checked against the end-entity certificate before
        // it is used for signing.
        if (parameters.getCertificateConstraints() != null) {
            parameters.getCertificateConstraints().requireSatisfiedBy(credential.getEndEntityCertificate());
        }
        return credential;
    }

    private static byte[] readBytes(AdesDocument document) throws AdesException {
        try {
            return document.getBytes();
        } catch (IOException e) {
            // Read errors become IO_ERROR, and the message names the document.
            throw new AdesException(AdesErrorCode.IO_ERROR, "Cannot read document " + document.getName(), e);
        }
    }

    private static AdesDocument wrap(CMSSignedData cms, String name) throws AdesException {
        try {
            // The result is the full CMS encoding, tagged with the CMS MIME type and the given
            // name.
            return new ByteArrayDocument(cms.getEncoded(), name, MimeType.CMS);
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.CMS_FAILED, e);
        }
    }
}
