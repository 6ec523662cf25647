/*
 * Checks a certificate's revocation status over OCSP. verify builds a DER OCSP request from the
 * certificate's serial number and its issuer, optionally adding a random nonce. It sends the
 * request by HTTP POST or GET and hands the open connection to makeOcspResponse. That method
 * parses the reply and requires a SUCCESSFUL status. It then compares the echoed nonce with the
 * one sent, checks that the responder certificate is the issuer or is signed by it, verifies the
 * response signature and returns the status of the first single response.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.OCSPReq;
import kz.gov.quaberex.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.OCSPRespStatus;
import kz.gov.quaberex.kalkan.ocsp.SingleResp;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

/**
 * Holds only static helpers and keeps no state between calls; the nonce array is the only value
 * carried from the request half to the response half.
 */
@Deprecated
public class OCSPUtil {

    /**
     * The issuer certificate has two roles: its name and key go into the request's CertificateID,
     * and it is the authority the responder certificate is checked against. Every failure is
     * reported as an exception rather than as a status.
     */
    public static CertificateStatus verify(X509Certificate cert, X509Certificate cacert, URL ocspUrl, KalkanHashAlgorithm hashAlgorithm, KNCAServiceRequestMethod method, boolean useNonce, Provider provider) throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        HttpURLConnection con;
        byte[] nonce = null;
        if (useNonce) {
            SecureRandom sr = new SecureRandom();
            // The same four random bytes are later compared byte for byte with the responder's
            // echo, which ties the reply to this request.
            nonce = new byte[4];
            sr.nextBytes(nonce);
        }
        byte[] ocspReq = getOcspPackage(cert.getSerialNumber(), cacert, hashAlgorithm.getId(), nonce, provider);
        // POST sends the raw DER request as the body, with the OCSP request media type, instead of
        // placing it in the URL.
        if (method.equals(KNCAServiceRequestMethod.POST)) {
            con = (HttpURLConnection) ocspUrl.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream os = con.getOutputStream()) {
                os.write(ocspReq);
            }
        } else {
            // GET: the URL-encoded Base64 of the request is appended to the URL path
            String encodedRequest = URLEncoder.encode(new String(Base64.encode(ocspReq)), "UTF-8");
            URL newurl;
            // This keeps exactly one slash before the encoded request: a path of /ocsp becomes
            // /ocsp/<encoded>, while /ocsp/ only gains the encoded part.
            if (ocspUrl.getPath().endsWith("/")) {
                newurl = new URL(ocspUrl + encodedRequest);
                con = (HttpURLConnection) newurl.openConnection();
            } else {
                newurl = new URL(ocspUrl + "/" + encodedRequest);
                con = (HttpURLConnection) newurl.openConnection();
            }
        }
        // Passing cacert turns on the responder-certificate check, and the response is fully read
        // before the connection is disconnected.
        CertificateStatus result = makeOcspResponse(con, provider, nonce, cacert);
        con.disconnect();
        return result;
    }

    private static CertificateStatus makeOcspResponse(HttpURLConnection con, Provider provider, byte[] nonce) throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        return makeOcspResponse(con, provider, nonce, null);
    }

    /**
     * A null cacert skips checkResponderCert, so the signature is then checked only against the
     * key in the response's own certificate.
     */
    private static CertificateStatus makeOcspResponse(HttpURLConnection con, Provider provider, byte[] nonce, X509Certificate cacert) throws IOException, OCSPException, NoSuchProviderException, ProviderUtilException {
        OCSPResp response;
        try (InputStream in = con.getInputStream()) {
            response = new OCSPResp(in);
        }
        // Any status other than SUCCESSFUL, such as a malformed-request or unauthorized answer,
        // stops here with the numeric status in the message.
        if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            throw new OCSPException("Unsuccessful request. Status: " + response.getStatus());
        }
        BasicOCSPResp brep = (BasicOCSPResp) response.getResponseObject();
        byte[] respNonceExt = brep.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        if (respNonceExt != null) {
            // the nonce is wrapped in two octet strings
            ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
            DERObject derObj = asn1In.readObject();
            asn1In.close();
            byte[] extV = DEROctetString.getInstance(derObj).getOctets();
            asn1In = new ASN1InputStream(extV);
            derObj = asn1In.readObject();
            asn1In.close();
            // If no nonce was sent but the response carries one, Arrays.equals with null returns
            // false, so this branch also throws.
            if (!Arrays.equals(nonce, DEROctetString.getInstance(derObj).getOctets())) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES);
            }
        } else if (nonce != null) {
            // a nonce was sent, so an answer without one may be a replay
            throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES);
        }
        // The first certificate embedded in the basic response is treated as the responder's, and
        // its public key is used for the signature check below.
        X509Certificate ocspcert = brep.getCerts(provider.getName())[0];
        if (cacert != null) {
            checkResponderCert(ocspcert, cacert, provider);
        }
        if (!brep.verify(ocspcert.getPublicKey(), provider.getName())) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED);
        } else {
            SingleResp[] singleResps = brep.getResponses();
            // Only the first entry is read, because the request built by getOcspPackage holds a
            // single CertificateID.
            SingleResp singleResp = singleResps[0];
            return (CertificateStatus) singleResp.getCertStatus();
        }
    }

    private static void checkResponderCert(X509Certificate ocspcert, X509Certificate cacert, Provider provider) throws NoSuchProviderException, ProviderUtilException {
        // A responder that signs with the CA certificate itself needs no further check.
        if (ocspcert.equals(cacert)) {
            return;
        }
        try {
            ocspcert.verify(cacert.getPublicKey(), provider.getName());
        } catch (NoSuchProviderException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, e);
        }
    }

    private static byte[] getOcspPackage(BigInteger serialNr, Certificate cacert, String hashAlg, byte[] nonce, Provider provider) throws OCSPException, IOException {
        OCSPReqGenerator gen = new OCSPReqGenerator();
        // Per the OCSP standard, the ID pairs hashes of the issuer's name and public key, computed
        // with hashAlg, with the serial number of the checked certificate.
        CertificateID certId = new CertificateID(hashAlg, (X509Certificate) cacert, serialNr, provider.getName());
        gen.addRequest(certId);
        if (nonce != null) {
            gen.setRequestExtensions(generateExtensions(nonce));
        }
        OCSPReq req = gen.generate();
        return req.getEncoded();
    }

    private static X509Extensions generateExtensions(byte[] nonce) {
        Hashtable exts = new Hashtable();
        // The extension is non-critical, and the nonce sits in an octet string inside the
        // extension's own octet string, the same two layers makeOcspResponse unwraps.
        X509Extension nonceext = new X509Extension(false, new DEROctetString(new DEROctetString(nonce)));
        exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceext);
        return new X509Extensions(exts);
    }
}
