/*
 * Implements CrlSource by reading URLs out of a certificate's CRL Distribution Points or Freshest
 * CRL extension. Each URL is downloaded with HttpURLConnection and parsed with the configured
 * provider's X.509 CertificateFactory. getCrls returns every CRL found at the distribution points,
 * while getDeltaCrls keeps only those marked as delta CRLs. The timeout fields are mutable and are
 * read by every later download, so setTimeouts should be called before lookups start.
 */
package kz.gov.quaberex.ades.cert;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DERIA5String;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPointName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;

/**
 * Fetches CRLs from the CRL Distribution Points declared in a certificate, over
 * HTTP. Returns the base CRLs and, separately, the delta CRLs found at the
 * Freshest CRL points.
 */
public final class OnlineCrlSource implements CrlSource {

    /**
     * Both extensions carry the same CRLDistPoint structure, so one parser,
     * extractDistributionPointUrls, serves both OIDs.
     */
    private static final String CRL_DP_OID = "2.5.29.31";
	private static final String FRESHEST_CRL_OID = "2.5.29.46";

    private final String providerName;
    /**
     * The default timeouts are 10 s to connect and 60 s to read; HttpURLConnection treats a value
     * of 0 as no timeout.
     */
    private int connectTimeoutMillis = 10_000;
    private int readTimeoutMillis = 60_000;

    /**
     * @param providerName JCE provider used for CRL parsing (e.g. {@code KalkanProvider.PROVIDER_NAME})
     */
    public OnlineCrlSource(String providerName) {
        this.providerName = providerName;
    }

    /**
     * @param connectTimeoutMillis connect timeout (ms)
     * @param readTimeoutMillis    read timeout (ms)
     */
    public void setTimeouts(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public List<X509CRL> getCrls(X509Certificate certificate, X509Certificate issuer) throws AdesException {
        List<X509CRL> result = new ArrayList<X509CRL>();
        // A certificate without the extension yields an empty list. A single failed download
        // aborts the whole call with an exception and discards any CRLs already fetched.
        for (String url : extractDistributionPointUrls(certificate, CRL_DP_OID)) {
            result.add(download(url));
        }
        return result;
    }

    @Override
    public List<X509CRL> getDeltaCrls(X509Certificate certificate, X509Certificate issuer) throws AdesException {
        List<X509CRL> result = new ArrayList<X509CRL>();
		for (String url : extractDistributionPointUrls(certificate, FRESHEST_CRL_OID)) {
            X509CRL crl = download(url);
            // A Freshest CRL point may serve a CRL without the delta indicator; such CRLs are
            // dropped, so callers receive only deltas for CrlToken.matchDelta.
            if (CrlToken.isDeltaCrl(crl)) {
                result.add(crl);
            }
        }
        return result;
    }

    private X509CRL download(String url) throws AdesException {
        try {
            // Only http and https URLs get this far, so the cast to HttpURLConnection holds.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                // getInputStream throws IOException for HTTP error statuses, so a 404 ends up as
                // CRL_FAILED rather than a parse attempt.
                try (InputStream in = connection.getInputStream()) {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509", providerName);
                    return (X509CRL) factory.generateCRL(in);
                }
            } finally {
                // The connection is disconnected even when parsing fails, and this happens after
                // the stream has been closed.
                connection.disconnect();
            }
        } catch (IOException | CertificateException | CRLException | NoSuchProviderException e) {
            throw new AdesException(AdesErrorCode.CRL_FAILED, "Cannot download CRL from " + url, e);
        }
    }

    private List<String> extractDistributionPointUrls(X509Certificate certificate, String oid) throws AdesException {
        List<String> urls = new ArrayList<String>();
        byte[] extension = certificate.getExtensionValue(oid);
        if (extension == null) {
            return urls;
        }
        try {
            // getExtensionValue returns the extension value wrapped in an OCTET STRING, so it is
            // unwrapped once before the CRLDistPoint is parsed.
            byte[] value = ((DEROctetString) ASN1Object.fromByteArray(extension)).getOctets();
            CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(ASN1Object.fromByteArray(value));
            for (DistributionPoint dp : crlDistPoint.getDistributionPoints()) {
                DistributionPointName dpn = dp.getDistributionPoint();
                // 0: fullName
                if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                GeneralNames names = GeneralNames.getInstance(dpn.getName());
                for (GeneralName name : names.getNames()) {
                    // 6: uniformResourceIdentifier; only HTTP(S) ones are downloaded, so directory
                    // and file-transfer points are skipped.
                    if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        String url = DERIA5String.getInstance(name.getName()).getString();
                        if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")) {
                            urls.add(url);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A malformed extension encoding surfaces as CRL_FAILED, the same error code callers
            // see for a failed download.
            throw new AdesException(AdesErrorCode.CRL_FAILED, "Cannot parse CRL distribution points", e);
        }
        return urls;
    }

}
