package kz.gov.quaberex.ades.cert;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.SingleResp;

/**
 * Validation-data OCSP material: the signed basic OCSP response.
 */
public final class OcspToken extends RevocationToken {

    private final BasicOCSPResp basicResponse;

    /**
     * @param basicResponse signed basic OCSP response
     */
    public OcspToken(BasicOCSPResp basicResponse) {
        this.basicResponse = basicResponse;
    }

    /**
     * @return the underlying signed basic response
     */
    public BasicOCSPResp getBasicResponse() {
        return basicResponse;
    }

    @Override
    public Date getProductionDate() {
        return basicResponse.getProducedAt();
    }

    @Override
    public Date getNextUpdate() {
        // The latest nextUpdate across all single responses, not only the one for a given
        // certificate. Null when no response has one.
        Date latest = null;
        for (SingleResp single : basicResponse.getResponses()) {
            Date next = single.getNextUpdate();
            if (next != null && (latest == null || next.after(latest))) {
                latest = next;
            }
        }
        return latest;
    }

    @Override
    public boolean isApplicableTo(X509Certificate certificate) {
        // Applicability means only that the response names the serial, whatever its status.
        return findResponse(certificate) != null;
    }

    @Override
    public RevocationStatus getStatus(X509Certificate certificate) {
        SingleResp single = findResponse(certificate);
        if (single == null) {
            return RevocationStatus.UNKNOWN;
        }
        Object status = single.getCertStatus();
        // A null certificate status is read as good; any status other than revoked is unknown.
        if (status == null) {
            return RevocationStatus.GOOD;
        }
        if (status instanceof RevokedStatus) {
            return RevocationStatus.REVOKED;
        }
        return RevocationStatus.UNKNOWN;
    }

    @Override
    public Date getRevocationDate(X509Certificate certificate) {
        SingleResp single = findResponse(certificate);
        if (single != null && single.getCertStatus() instanceof RevokedStatus) {
            return ((RevokedStatus) single.getCertStatus()).getRevocationTime();
        }
        return null;
    }

    @Override
    public byte[] getEncoded() throws AdesException {
        try {
            return basicResponse.getEncoded();
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, e);
        }
    }

    /**
     * Verify that {@code issuer} signed the response, or the first responder certificate it
     * carries when {@code issuer} issued that certificate with the id-kp-OCSPSigning extended key
     * usage and it was valid when the response was produced. Any failure is reported as false.
     *
     * @param issuer the CA of the certificates the response answers for
     * @param providerName JCE provider used for signature verification
     */
    @Override
    public boolean verifySignature(X509Certificate issuer, String providerName) {
        try {
            X509Certificate[] certificates = basicResponse.getCerts(providerName);
            if (certificates == null || certificates.length == 0 || certificates[0].equals(issuer)) {
                return basicResponse.verify(issuer.getPublicKey(), providerName);
            }
            X509Certificate responder = certificates[0];
            responder.verify(issuer.getPublicKey(), providerName);
            responder.checkValidity(basicResponse.getProducedAt());
            return OnlineOcspSource.hasOcspSigning(responder)
                    && basicResponse.verify(responder.getPublicKey(), providerName);
        } catch (Exception e) {
            return false;
        }
    }

    private SingleResp findResponse(X509Certificate certificate) {
        for (SingleResp single : basicResponse.getResponses()) {
            // Matched by serial number only; the first matching entry wins.
            if (single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())) {
                return single;
            }
        }
        return null;
    }

}
