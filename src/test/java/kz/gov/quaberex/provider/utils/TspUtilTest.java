/*
 * Time-stamps one fixed byte string once per request method with the test PKI's time-stamp service
 * through TSPUtil, then checks the returned token. Each pass asserts that the token's imprint
 * algorithm is the profile's, that the signer certificate found in the token is the service's TSA
 * certificate, and that validation passes for the stamped bytes but fails with DIFF_HASH for other
 * bytes. One profile is reused, so each pass overwrites its method and hash algorithm.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.provider.utils.CsrUtilTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

import org.junit.jupiter.api.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

class TspUtilTest {

    @Test
    void timeStampsByGetAndPost() throws Exception {
        Provider provider = ProviderUtil.loadKalkanProvider();
        TestPki pki = TestPki.get();
        byte[] data = "data to stamp".getBytes(StandardCharsets.UTF_8);
        TSAProfile profile = new TSAProfile();
        profile.setTsaURL(pki.services.tspUrl());
        for (KNCAServiceRequestMethod method : KNCAServiceRequestMethod.values()) {
            profile.setRequestMethod(method);
            // GET pairs with SHA-256 and any other method with SHA-1, so the imprint assertion
            // covers more than one algorithm.
            profile.setHashAlgorithm(method == KNCAServiceRequestMethod.GET ? KalkanHashAlgorithm.HASH_SHA256
                    : KalkanHashAlgorithm.HASH_SHA1);
            TimeStampToken token = TSPUtil.getTimeStampResponse(data, profile, provider).getTimeStampToken();
            assertEquals(profile.getHashAlgorithm().getId(), token.getTimeStampInfo().getMessageImprintAlgOID());
            assertEquals(pki.services.tsaCertificate(), TSPUtil.getTSPCertificate(token, provider));
            TSPUtil.validateTimeStampToken(token, data, provider);
            // The token's imprint was taken over "data to stamp", so different bytes must be
            // rejected with exactly this code.
            assertCode(ProviderUtilExceptionCode.DIFF_HASH, () -> TSPUtil.validateTimeStampToken(token,
                    "other data".getBytes(StandardCharsets.UTF_8), provider));
        }
    }
}
