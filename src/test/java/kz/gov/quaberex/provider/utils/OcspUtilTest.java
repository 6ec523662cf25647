/*
 * Queries the test CA's OCSP responder through OCSPUtil.verify by GET and by POST. A good
 * certificate yields the GOOD status and a revoked one yields RevokedStatus. A wrong issuer
 * certificate fails response verification. A second responder that drops the nonce fails only
 * while nonce checking is on, which the boolean argument turns on.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.provider.utils.CsrUtilTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.security.Provider;

import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.stubs.ca.CaServices;

class OcspUtilTest {

    @Test
    void verifiesByGetAndPost() throws Exception {
        Provider provider = ProviderUtil.loadKalkanProvider();
        TestPki pki = TestPki.get();
        // OCSP endpoint of the stub services that the TestPki fixture started.
        URL url = new URL(pki.services.ocspUrl());
        // GET with SHA-1 and the nonce check on; the good signer yields the GOOD singleton.
        assertSame(CertificateStatus.GOOD, OCSPUtil.verify(pki.signer.cert(), pki.caCert, url,
                KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.GET, true, provider));
        // A revoked certificate is reported as a RevokedStatus value, not as an exception.
        assertInstanceOf(RevokedStatus.class, OCSPUtil.verify(pki.revokedSigner.cert(), pki.caCert, url,
                KalkanHashAlgorithm.HASH_SHA256, KNCAServiceRequestMethod.POST, false, provider));

        // The responder (the test CA) is not certified by the CA certificate given.
        assertCode(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, () -> OCSPUtil.verify(pki.signer.cert(),
                pki.auth.cert(), url, KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.POST, true, provider));

        // An answer without the nonce that was sent may be an old one.
        CaServices noNonce = CaServices.start(0, pki.caKeys.getPrivate(), pki.caCert);
        try {
            // From now on the responder leaves the request's nonce out of its answers.
            noNonce.echoNonce(false);
            URL plain = new URL(noNonce.ocspUrl());
            assertCode(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES, () -> OCSPUtil.verify(pki.signer.cert(),
                    pki.caCert, plain, KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.POST, true, provider));
            // With the nonce check off the same answer is accepted as GOOD.
            assertSame(CertificateStatus.GOOD, OCSPUtil.verify(pki.signer.cert(), pki.caCert, plain,
                    KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.POST, false, provider));
        } finally {
            // Stopped in finally so the responder does not outlive the test.
            noNonce.stop();
        }
    }
}
