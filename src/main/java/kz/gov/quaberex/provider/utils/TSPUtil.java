/*
 * Fetches a time-stamp token for a block of data from a time-stamping authority over HTTP and
 * checks it before returning it. The data is hashed with the profile's algorithm and wrapped, with
 * the policy id and a random nonce, into a request that asks for the signer's certificate. The
 * request goes out either as a raw POST body or as a Base64, URL-encoded suffix on a GET address.
 * A reply is accepted only with status 200 and the time-stamp reply content type, and is then
 * checked against the request. Its token then goes through validateTimeStampToken, which uses
 * getTSPCertificate to find the signer, recomputes the data hash and verifies the signature.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.tsp.TimeStampTokenInfo;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

public class TSPUtil {
    @Deprecated
    public static final String TSA_URL_PROP = "knca.tsaURL";
    @Deprecated
    public static final String TSA_URL = "http://tsp.quaberex.gov.kz/";

    /**
     * One instance serves every call for nonces; SecureRandom supports use from several threads at
     * once.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Получает ответ от TSA для данных путем запроса услуг TSA.
     *
     * @param data           данные для хеширования
     * @param hashAlgorithm  алгоритм хеширования
     * @param tsaPolicy      политика TSA
     * @param requestMethod  метод отправки запроса
     * @param kalkanProvider провайдер
     * @return TimeStampResponse
     */
    public static TimeStampResponse getTimeStampResponse(byte[] data, KalkanHashAlgorithm hashAlgorithm,
                                                         TSAPolicy tsaPolicy, KNCAServiceRequestMethod requestMethod,
                                                         Provider kalkanProvider)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException, CMSException,
            CertStoreException, CertificateExpiredException, CertificateNotYetValidException, ProviderUtilException {

        // Fields not set here, such as the authority address, keep the defaults of a new
        // TSAProfile.
        TSAProfile tsaProfile = new TSAProfile();
        tsaProfile.setHashAlgorithm(hashAlgorithm);
        tsaProfile.setRequestMethod(requestMethod);
        tsaProfile.setTsaPolicy(tsaPolicy);
        return getTimeStampResponse(data, tsaProfile, kalkanProvider);
    }

    /**
     * Получает TimeStampResponse от TSA, указанного в профиле, и проверяет полученный ответ и TimeStampToken.
     *
     * @param data           данные для хеширования
     * @param tsaProfile     параметры обращения к TSA
     * @param kalkanProvider провайдер
     * @return TimeStampResponse
     */
    public static TimeStampResponse getTimeStampResponse(byte[] data, TSAProfile tsaProfile, Provider kalkanProvider)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException, CMSException,
            CertStoreException, CertificateExpiredException, CertificateNotYetValidException, ProviderUtilException {

        // The same id is given to the digest lookup and to the request generator, so the provider
        // must resolve it by this id.
        String tsAlg = tsaProfile.getHashAlgorithm().getId();
        // Looking up by provider name requires the provider to be registered with
        // java.security.Security, otherwise NoSuchProviderException is thrown.
        MessageDigest md = MessageDigest.getInstance(tsAlg, kalkanProvider.getName());
        md.update(data);
        byte[] hashData = md.digest();
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        // Asks the authority to put its signing certificate into the token, where
        // getTSPCertificate later searches for it.
        tsqGenerator.setCertReq(true);
        tsqGenerator.setReqPolicy(tsaProfile.getTsaPolicy().getId());
        // Each request gets a fresh random nonce, and the request carrying it is later passed to
        // resp.validate.
        BigInteger nonce = BigInteger.valueOf(random.nextLong());
        TimeStampRequest request = tsqGenerator.generate(tsAlg, hashData, nonce);
        byte[] reqData = request.getEncoded();
        // It is built for every request, but only the GET branch uses it: Base64 output may hold
        // '+', '/' and '=', which URLEncoder turns into percent escapes so they can sit in a URL
        // path.
        String encodedRequest = URLEncoder.encode(Base64.encodeStr(reqData), "UTF-8");

        String tsaURL = tsaProfile.getTsaURL();
        HttpURLConnection con;
        // POST sends the raw DER bytes as the body; any other request method value takes the GET
        // branch.
        if (tsaProfile.getRequestMethod().equals(KNCAServiceRequestMethod.POST)) {
            con = (HttpURLConnection) new URL(tsaURL).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/timestamp-query");

            // Closing the body stream finishes the upload before getResponseCode reads the reply.
            try (OutputStream out = con.getOutputStream()) {
                out.write(reqData);
            }
        } else {
            // Joins base and request with exactly one slash: a base without a trailing slash, like
            // the TSAProfile default, gets one inserted, while one that already ends in '/' is
            // used as is.
            if (tsaURL.endsWith("/")) {
                URL newurl = new URL(tsaURL + encodedRequest);
                con = (HttpURLConnection) newurl.openConnection();
            } else {
                URL newurl = new URL(tsaURL + "/" + encodedRequest);
                con = (HttpURLConnection) newurl.openConnection();
            }
        }

        // For GET this call is what opens the connection; any status other than 200, even another
        // 2xx code, is rejected.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new TSPException("HTTP error code: " + con.getResponseCode());
        }

        // Exact string equality: a missing header (null) or one with parameters appended is
        // rejected.
        if (!"application/timestamp-reply".equals(con.getContentType())) {
            throw new TSPException("Wrong content-type: " + con.getContentType());
        }

        TimeStampResponse resp;
        try (InputStream inputStream = con.getInputStream()) {
            resp = new TimeStampResponse(inputStream);
        }
        // The reply is checked against the request just sent before the token inside it is
        // examined.
        resp.validate(request);
        TimeStampToken tsToken = resp.getTimeStampToken();
        // Any failed check throws, so a returned response has passed both the reply check and the
        // token check.
        validateTimeStampToken(tsToken, data, kalkanProvider);
        return resp;
    }


    /**
     * Находит и возвращает сертификат TSP для объекта TimeStampToken в его CertStore
     *
     * @param tsToken  штамп времени, полученный от TSA
     * @param provider провайдер
     * @return TSA-certificate
     * @throws TSPException если сертификат TSA не найден
     */
    public static X509Certificate getTSPCertificate(TimeStampToken tsToken, Provider provider)
            throws NoSuchAlgorithmException, CertStoreException, NoSuchProviderException, CMSException, TSPException, IOException {
        // The token's signer id becomes a certificate selector, narrowed to certificates that
        // allow the time-stamping purpose; under X509CertSelector rules a certificate with no
        // extended key usage extension also passes.
        X509CertSelector signer = tsToken.getSID();
        Set<String> extKeyUsageSet = new HashSet<>();
        extKeyUsageSet.add(KeyPurposeId.id_kp_timeStamping.getId());
        signer.setExtendedKeyUsage(extKeyUsageSet);
        // The store holds only the certificates and CRLs embedded in the token, opened through the
        // provider by name.
        CertStore certs = tsToken.getCertificatesAndCRLs("Collection", provider.getName());

        // The first match in the store's iteration order is returned; an empty result throws
        // TSPException.
        Collection<?> c = certs.getCertificates(signer);
        Iterator<?> it = c.iterator();
        if (it.hasNext()) {
            return (X509Certificate) it.next();
        }
        throw new TSPException("TSA-certificate not found");
    }

    /**
     * <ul>
     * <li> Получает TSP-сертификат с помощью метода {@link #getTSPCertificate(TimeStampToken, Provider)},
     * <li> Вычисляет хеш-значение проверяемых данных по алгоритму из TimeStampToken и сравнивает его с хеш-значением полученного TimeStampToken
     * <li> Проверяет TimeStampToken, полученный от TSA
     * </ul>
     *
     * @param tsToken        штамп времени, полученный от TSA
     * @param data           данные, хеш которых содержится в TimeStampToken
     * @param kalkanProvider провайдер
     * @throws ProviderUtilException если хеш-значения не совпадают
     */
    public static void validateTimeStampToken(TimeStampToken tsToken, byte[] data, Provider kalkanProvider)
            throws NoSuchProviderException, TSPException, CertificateExpiredException, CertificateNotYetValidException,
            NoSuchAlgorithmException, CMSException, CertStoreException, ProviderUtilException, IOException {
        // Done first, so a token without a matching embedded certificate fails before any hashing.
        X509Certificate tspCert = getTSPCertificate(tsToken, kalkanProvider);
        //сравниваем хешированные данные
        TimeStampTokenInfo tstInfo = tsToken.getTimeStampInfo();
        // Uses the algorithm recorded in the token rather than the profile's, and takes the
        // Provider object itself, so no registration is needed for this lookup.
        MessageDigest md = MessageDigest.getInstance(tstInfo.getMessageImprintAlgOID(), kalkanProvider);
        byte[] digest = md.digest(data);
        // A mismatch means the token covers other data; it is reported as DIFF_HASH before the
        // signature is checked.
        if (!Arrays.equals(digest, tstInfo.getMessageImprintDigest())) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.DIFF_HASH);
        }

        // The signature check comes last and looks the provider up by name, so the provider must
        // be registered here.
        tsToken.validate(tspCert, kalkanProvider.getName());
    }
}
