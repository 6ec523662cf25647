/*
 * Builds and validates certificate paths with PKIXUtil against a trust list holding only the test
 * CA. Options are chained on an instance before validate: CRLs, OCSP, a validation date, and
 * allowing an expired leaf. The static validate overloads are checked alongside. Missing or empty
 * CA and CRL lists, an unknown issuer, a revoked certificate and a CRL past its nextUpdate each
 * map to their own error code.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.provider.utils.CsrUtilTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.x509.X509V3CertificateGenerator;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

class PkixUtilTest {
    private static TestPki pki;
    /**
     * Trust list shared by all tests: just the test CA certificate.
     */
    private static List<X509Certificate> cas;

    @BeforeAll
    static void init() throws Exception {
        // Called for its side effect of loading the provider; the result is not kept.
        ProviderUtil.loadKalkanProvider();
        pki = TestPki.get();
        cas = List.of(pki.caCert);
    }

    @Test
    void buildsPath() throws Exception {
        // getCertificateChain is read after validate, and yields [signer, ca].
        PKIXUtil util = new PKIXUtil(pki.signer.cert(), cas);
        util.validate();
        assertEquals(List.of(pki.signer.cert(), pki.caCert), util.getCertificateChain());
        PKIXUtil.validate(pki.signer.cert(), cas, false);

        assertCode(ProviderUtilExceptionCode.NO_CACERT_LIST, () -> new PKIXUtil(pki.signer.cert(), null).validate());
        // The auth certificate did not issue the signer, so no issuer is found.
        assertCode(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND,
                () -> new PKIXUtil(pki.signer.cert(), List.of(pki.auth.cert())).validate());
        // The static overload with a null CRL list fails with NO_CRL_LIST.
        assertCode(ProviderUtilExceptionCode.NO_CRL_LIST, () -> PKIXUtil.validate(pki.signer.cert(), cas, null, false));
    }

    @Test
    void checksRevocation() throws Exception {
        // The CRL is fetched over HTTP from the stub services and parsed with the standard X.509
        // factory.
        byte[] crlBytes = FileUtil.readFile(new URL(pki.services.crlUrl()));
        List<X509CRL> crls = List.of((X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(crlBytes)));
        new PKIXUtil(pki.signer.cert(), cas).withCRL(crls).validate();
        PKIXUtil.validate(pki.signer.cert(), cas, crls, false);
        // The static form lets the raw CertPathBuilderException through, while the instance form
        // below wraps it as CERTPATH_BUILDING_FAILURE.
        assertThrows(CertPathBuilderException.class, () -> PKIXUtil.validate(pki.revokedSigner.cert(), cas, crls, false));
        assertCode(ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE,
                () -> new PKIXUtil(pki.revokedSigner.cert(), cas).withCRL(crls).validate());
        // An empty CRL list counts the same as none.
        assertCode(ProviderUtilExceptionCode.NO_CRL_LIST,
                () -> new PKIXUtil(pki.signer.cert(), cas).withCRL(List.of()).validate());
        // One minute (60,000 ms) after the CRL's nextUpdate, so checking at that date finds the
        // CRL outdated.
        Date afterNextUpdate = new Date(crls.get(0).getNextUpdate().getTime() + 60_000L);
        assertCode(ProviderUtilExceptionCode.OUTDATED_CRL,
                () -> new PKIXUtil(pki.signer.cert(), cas).withDate(afterNextUpdate).withCRL(crls).validate());

        // Revocation is checked through the stub OCSP responder instead of CRLs.
        new PKIXUtil(pki.signer.cert(), cas).withOCSP().validate();
        assertCode(ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE,
                () -> new PKIXUtil(pki.revokedSigner.cert(), cas).withOCSP().validate());
    }

    @Test
    void expiredLeafOnlyWhenAllowedOrAtDate() throws Exception {
        // The expired certificate is valid from now minus 30 minutes to now minus 10 minutes.
        long now = System.currentTimeMillis();
        KeyPair keys = TestPki.rsaKeys();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // The current time as serial keeps it distinct from the fixture's serials.
        generator.setSerialNumber(BigInteger.valueOf(now));
        generator.setIssuerDN(pki.caCert.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal("CN=Expired, C=KZ"));
        generator.setNotBefore(new Date(now - 1_800_000L));
        generator.setNotAfter(new Date(now - 600_000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // Signed with the CA key, so expiry is the only flaw in the path.
        X509Certificate expired = generator.generate(pki.caKeys.getPrivate(), TestPki.PROVIDER);

        assertCode(ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE, () -> new PKIXUtil(expired, cas).validate());
        new PKIXUtil(expired, cas).allowExpired().validate();
        // Now minus 20 minutes (1,200,000 ms) falls inside the validity window, so validation
        // passes without allowExpired.
        new PKIXUtil(expired, cas).withDate(new Date(now - 1_200_000L)).validate();
    }
}
