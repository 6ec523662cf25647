/*
 * Stand-in for the KALKAN provider's OCSP path checker: for each certificate it takes the issuer
 * from the CA certificates given, asks the OCSP responder named in the certificate's authority
 * information access (HTTP POST), and accepts only a "good" status in a response signed by the
 * issuer or by a responder certificate that the issuer signed for OCSP signing.
 */
package kz.gov.quaberex.kalkan.pkix.checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Check looks up the issuer by the certificate's issuer name, then askStatus builds a SHA-1
 * CertificateID, posts it to the URL that ocspUrl finds, and requires a SUCCESSFUL response that
 * signedForIssuer accepts. It then returns the status of the entry whose CertificateID matches.
 * Every failure along the way becomes a CertPathValidatorException. The only shared state is the
 * issuer map given to the constructor, and each check opens its own connection. The PROVIDER name
 * means the KALKAN provider must already be registered.
 */
public class KNCAOCSPChecker extends PKIXCertPathChecker {
    private static final String PROVIDER = KalkanProvider.PROVIDER_NAME;
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private final Map<X500Principal, X509Certificate> caCertsMap;

    public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap) {
        this.caCertsMap = caCertsMap;
    }

    public void init(boolean forward) {
    }

    /** The issuers come from the map, so the order of the certificates does not matter. */
    public boolean isForwardCheckingSupported() {
        return true;
    }

    public Set<String> getSupportedExtensions() {
        return null;
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        X509Certificate issuer = caCertsMap.get(x509.getIssuerX500Principal());
        if (issuer == null) {
            throw new CertPathValidatorException("No issuer certificate for " + x509.getSubjectX500Principal());
        }
        Object status;
        try {
            status = askStatus(x509, issuer);
        } catch (OCSPException | IOException | NoSuchProviderException e) {
            throw new CertPathValidatorException("OCSP check of " + x509.getSubjectX500Principal() + " failed", e);
        }
        if (status instanceof RevokedStatus) {
            throw new CertPathValidatorException("Certificate revoked: " + x509.getSubjectX500Principal());
        }
        if (status != CertificateStatus.GOOD) {
            throw new CertPathValidatorException("Certificate unknown to the OCSP responder: " + x509.getSubjectX500Principal());
        }
    }

    /** The status that the certificate's OCSP responder signs for it. */
    private static Object askStatus(X509Certificate cert, X509Certificate issuer) throws OCSPException, IOException, NoSuchProviderException, CertPathValidatorException {
        CertificateID id = new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber(), PROVIDER);
        OCSPReqGenerator generator = new OCSPReqGenerator();
        generator.addRequest(id);
        byte[] request = generator.generate().getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL(ocspUrl(cert)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        OCSPResp response;
        try (InputStream in = connection.getInputStream()) {
            response = new OCSPResp(in.readAllBytes());
        }
        if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            throw new CertPathValidatorException("OCSP responder answered status " + response.getStatus() + " for " + cert.getSubjectX500Principal());
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        if (!signedForIssuer(basic, issuer)) {
            throw new CertPathValidatorException("OCSP response for " + cert.getSubjectX500Principal() + " is not signed by its issuer or a responder it certified");
        }
        for (SingleResp single : basic.getResponses()) {
            if (id.equals(single.getCertID())) {
                return single.getCertStatus();
            }
        }
        throw new CertPathValidatorException("OCSP response holds no status for " + cert.getSubjectX500Principal());
    }

    /** The OCSP responder URL of the certificate's authority information access. */
    private static String ocspUrl(X509Certificate cert) throws IOException, CertPathValidatorException {
        byte[] aia = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
        if (aia != null) {
            for (AccessDescription description : AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(aia)).getAccessDescriptions()) {
                GeneralName location = description.getAccessLocation();
                if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp) && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return DERIA5String.getInstance(location.getName()).getString();
                }
            }
        }
        throw new CertPathValidatorException("No OCSP responder named in " + cert.getSubjectX500Principal());
    }

    private static boolean signedForIssuer(BasicOCSPResp basic, X509Certificate issuer) throws OCSPException, NoSuchProviderException {
        if (verifies(basic, issuer.getPublicKey())) {
            return true;
        }
        for (X509Certificate responder : basic.getCerts(PROVIDER)) {
            try {
                responder.verify(issuer.getPublicKey(), PROVIDER);
                List<String> extendedKeyUsage = responder.getExtendedKeyUsage();
                if (extendedKeyUsage != null && extendedKeyUsage.contains(OCSP_SIGNING) && verifies(basic, responder.getPublicKey())) {
                    return true;
                }
            } catch (GeneralSecurityException e) {
                // not certified by the issuer
            }
        }
        return false;
    }

    private static boolean verifies(BasicOCSPResp basic, PublicKey key) throws NoSuchProviderException {
        try {
            return basic.verify(key, PROVIDER);
        } catch (OCSPException e) {
            return false;
        }
    }
}
