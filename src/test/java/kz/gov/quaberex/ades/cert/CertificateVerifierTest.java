/*
 * Exercises CertificateVerifier on the shared TestPki. It covers chain building to a trust anchor,
 * OCSP lookup through a certificate's AIA or a default URL (including a delegated responder), and
 * CRL lookup through distribution points or a fixed list. It also covers the choice between OCSP
 * and CRL by validation date, and the KNCA certificate constraints applied while signing. The PKI
 * and its CaServices are built once in init() and shared by all tests, so the revocation made
 * while building it is seen by every test.
 */
package kz.gov.quaberex.ades.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.x509.X509V3CertificateGenerator;
import kz.gov.quaberex.stubs.ca.CaServices;

class CertificateVerifierTest {

    private static AdesContext context;
    private static String provider;
    private static TestPki pki;

    /**
     * Runs once before all tests; JUnit 5 requires it to be static under the default per-method
     * lifecycle, hence the static fields.
     */
    @BeforeAll
    static void init() throws Exception {
        context = AdesContext.initialize();
        provider = context.getProviderName();
        pki = TestPki.get();
    }

    /**
     * A builder trusting only the given certificates, with no revocation sources; each test adds
     * the sources it needs.
     */
    private static CertificateVerifier.Builder trusting(X509Certificate... anchors) {
        return CertificateVerifier.builder(provider).trustedCertificateSource(new StaticTrustedCertificateSource(List.of(anchors)));
    }

    @Test
    void buildsChainToTrustAnchor() throws Exception {
        // An in-memory keystore holding only the CA certificate feeds fromKeyStore.
        KeyStore trust = KeyStore.getInstance("JKS", provider);
        trust.load(null, null);
        trust.setCertificateEntry("ca", pki.caCert);
        CertificateVerifier verifier = CertificateVerifier.builder(provider)
                .trustedCertificateSource(StaticTrustedCertificateSource.fromKeyStore(trust)).build();
        // The built chain runs from the signer up to the anchor, with the two other arguments left
        // null.
        assertEquals(List.of(pki.signer.cert(), pki.caCert), verifier.buildChain(pki.signer.cert(), null, null));

        // Trusting auth's certificate, which did not issue the signer, leaves no path, and so does
        // a verifier with no trust source at all.
        assertEquals(AdesErrorCode.CHAIN_BUILD_FAILED, assertThrows(AdesException.class,
                () -> trusting(pki.auth.cert()).build().buildChain(pki.signer.cert(), null, null)).getErrorCode());
        assertEquals(AdesErrorCode.CHAIN_BUILD_FAILED, assertThrows(AdesException.class,
                () -> CertificateVerifier.builder(provider).build().buildChain(pki.signer.cert(), null, null)).getErrorCode());
    }

    @Test
    void ocspFromAiaOrDefaultUrl() throws Exception {
        CertificateVerifier verifier = trusting(pki.caCert).ocspSource(new OnlineOcspSource(provider)).build();
        Date now = new Date();
        RevocationToken good = verifier.getRevocationToken(pki.signer.cert(), pki.caCert, now);
        assertInstanceOf(OcspToken.class, good);
        assertEquals(RevocationStatus.GOOD, good.getStatus(pki.signer.cert()));
        X509Certificate revoked = pki.revokedSigner.cert();
        RevocationToken bad = verifier.getRevocationToken(revoked, pki.caCert, now);
        assertEquals(RevocationStatus.REVOKED, bad.getStatus(revoked));
        // A revoked answer also carries the revocation date.
        assertNotNull(bad.getRevocationDate(revoked));

        // Without an AIA the default URL answers; with none, no token.
        X509Certificate noAia = pki.issue(TestPki.rsaKeys().getPublic(), "CN=No AIA, C=KZ", KeyUsage.digitalSignature,
                null, null, null, null);
        // This certificate names no OCSP URL and the source has no default, so the lookup yields
        // null rather than an error.
        assertNull(verifier.getRevocationToken(noAia, pki.caCert, now));
        CertificateVerifier withDefault = trusting(pki.caCert)
                .ocspSource(new OnlineOcspSource(provider, pki.services.ocspUrl(), CertificateID.HASH_SHA1)).build();
        assertEquals(RevocationStatus.GOOD, withDefault.getRevocationToken(noAia, pki.caCert, now).getStatus(noAia));
        // With revocation checking turned off no source is asked, even for a certificate that has
        // an OCSP URL.
        assertNull(trusting(pki.caCert).ocspSource(new OnlineOcspSource(provider)).revocationEnabled(false).build()
                .getRevocationToken(pki.signer.cert(), pki.caCert, now));

        // A responder the CA delegated to answers while its certificate is valid, not after.
        CaServices delegating = CaServices.start(0, pki.caKeys.getPrivate(), pki.caCert);
        try {
            KeyPair keys = TestPki.rsaKeys();
            // The responder certificate is issued by the same CA, with the extended key usage
            // given here and no AIA or CRL extensions.
            X509V3CertificateGenerator responder = pki.issuing(keys.getPublic(), "CN=OCSP Responder, C=KZ",
                    KeyUsage.digitalSignature, new String[] {"1.3.6.1.5.5.7.3.9"}, null, null, null);
            delegating.ocspResponder(keys.getPrivate(), responder.generate(pki.caKeys.getPrivate(), provider));
            OnlineOcspSource source = new OnlineOcspSource(provider, delegating.ocspUrl(), CertificateID.HASH_SHA1);
            assertEquals(RevocationStatus.GOOD, source.getOcspToken(noAia, pki.caCert).getStatus(noAia));
            // The same generator now gets an end 600,000 ms (ten minutes) before now while its
            // start stays an hour back, so the regenerated responder certificate is already
            // expired.
            responder.setNotAfter(new Date(now.getTime() - 600_000L));
            delegating.ocspResponder(keys.getPrivate(), responder.generate(pki.caKeys.getPrivate(), provider));
            // An answer from an expired responder is refused with OCSP_FAILED instead of being
            // returned as a token.
            assertEquals(AdesErrorCode.OCSP_FAILED, assertThrows(AdesException.class,
                    () -> source.getOcspToken(noAia, pki.caCert)).getErrorCode());
        } finally {
            delegating.stop();
        }
    }

    @Test
    void crlFromDistributionPointsAndStaticList() throws Exception {
        X509Certificate revoked = pki.revokedSigner.cert();
        Date now = new Date();
        OnlineCrlSource online = new OnlineCrlSource(provider);
        // End entities reach the CRL source only with the fallback.
        assertNull(trusting(pki.caCert).crlSource(online).build().getRevocationToken(revoked, pki.caCert, now));
        // With the fallback on, the same source is asked for end-entity certificates and finds the
        // revocation in the CRL.
        CertificateVerifier verifier = trusting(pki.caCert).crlSource(online).endEntityCrlFallback(true).build();
        RevocationToken token = verifier.getRevocationToken(revoked, pki.caCert, now);
        assertInstanceOf(CrlToken.class, token);
        assertEquals(RevocationStatus.REVOKED, token.getStatus(revoked));
        // The signer's serial is not on the CRL, so it reads as GOOD.
        assertEquals(RevocationStatus.GOOD, verifier.getRevocationToken(pki.signer.cert(), pki.caCert, now)
                .getStatus(pki.signer.cert()));
        // A directory distribution point beside the HTTP one is skipped.
        X509Certificate ldapToo = pki.issue(TestPki.rsaKeys().getPublic(), "CN=LDAP Too, C=KZ", KeyUsage.digitalSignature,
                null, null, null, "ldap://ldap.test/cn=Test%20Root%20CA " + pki.services.crlUrl());
        // ldapToo names two distribution URLs, yet only one CRL comes back, the one fetched from
        // the HTTP URL.
        assertEquals(1, online.getCrls(ldapToo, pki.caCert).size());

        CertificateVerifier fromList = trusting(pki.caCert).endEntityCrlFallback(true)
                .crlSource(new StaticCrlSource(online.getCrls(revoked, pki.caCert))).build();
        assertEquals(RevocationStatus.REVOKED, fromList.getRevocationToken(revoked, pki.caCert, now).getStatus(revoked));
        // A CRL that does not verify under the given issuer's key is not used.
        assertNull(fromList.getRevocationToken(revoked, pki.signer.cert(), now));

        // An OCSP answer with no nextUpdate does not cover a later date: the CRL (valid a day) does.
        CertificateVerifier both = trusting(pki.caCert).ocspSource(new OnlineOcspSource(provider)).crlSource(online)
                .endEntityCrlFallback(true).build();
        // One hour ahead (3,600,000 ms) is still inside the CRL's validity, so the CRL token is
        // chosen over the OCSP answer.
        assertInstanceOf(CrlToken.class, both.getRevocationToken(revoked, pki.caCert, new Date(now.getTime() + 3_600_000L)));
        // Two days ahead (172,800,000 ms) is past the CRL's one-day validity, and the OCSP answer
        // has no nextUpdate, so nothing covers that date.
        assertNull(both.getRevocationToken(revoked, pki.caCert, new Date(now.getTime() + 2 * 86_400_000L)));
    }

    @Test
    void constraintsRefuseAnotherHolderType() throws Exception {
        CertificateVerifier verifier = trusting(pki.caCert).build();
        CadesSignatureParameters parameters = new CadesSignatureParameters();
        parameters.setCredential(new SigningCredential(pki.signer.key(), List.of(pki.signer.chain())));
        // Only the LEGAL_HEAD holder type is accepted here, while the signer's certificate carries
        // the INDIVIDUAL extended key usage.
        parameters.setCertificateConstraints(CertificateConstraints.knca(KncaHolderType.LEGAL_HEAD));
        ByteArrayDocument document = new ByteArrayDocument("data".getBytes(StandardCharsets.UTF_8), "data.txt", MimeType.CMS);
        AdesException refused = assertThrows(AdesException.class, () -> context.cadesService(verifier).sign(document, parameters));
        assertEquals(AdesErrorCode.INVALID_PARAMETER, refused.getErrorCode());
        assertTrue(refused.getMessage().contains("holder category"), refused.getMessage());

        // Accepting both holder types lets the same certificate pass with an empty problem list.
        assertTrue(CertificateConstraints.knca(KncaHolderType.LEGAL_HEAD, KncaHolderType.INDIVIDUAL).check(pki.signer.cert()).isEmpty());
        // With no holder type given, auth's certificate is reported as missing exactly these three
        // requirements, in this order: key usage, then policy, then EKU.
        assertEquals(List.of("missing key usage nonRepudiation", "missing certificate policy " + TestPki.SIGNING_POLICY,
                "missing extended key usage " + TestPki.EMAIL_PROTECTION), CertificateConstraints.knca().check(pki.auth.cert()));
    }
}
