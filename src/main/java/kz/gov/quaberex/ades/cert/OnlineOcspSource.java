package kz.gov.quaberex.ades.cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.DERIA5String;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.AccessDescription;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.OCSPRespStatus;

/**
 * Implementation of {@link OcspSource} that queries an online OCSP responder over HTTP and returns a validated
 * response.
 *
 * <h2>Responder selection</h2>
 * <p>The responder is resolved from the certificate's Authority Information Access extension; if the certificate has
 * none (or no OCSP URI in it), the configured {@link #defaultUrl} is used. When that is {@code null}, no request is
 * made and {@code null} is returned.</p>
 *
 * <h2>What is validated</h2>
 * <p>For every answer this implementation:</p>
 * <ol>
 *   <li><b>sends</b> an anti-replay {@code nonce} and, when the response echoes one, checks it matches;</li>
 *   <li><b>verifies the response signature</b> through the configured provider — either with the first responder
 *       certificate embedded in the response or, when no certificates are embedded, with the issuer itself;</li>
 *   <li><b>authorises a delegated responder</b>: it must be issued by the certificate's own CA, carry the
 *       {@code id-kp-OCSPSigning} extended key usage and be within its validity period. An issuer-signed response is accepted without the EKU.</li>
 * </ol>
 *
 * <p>Failures are never silently turned into a "good" status: any transport failure, non-successful responder status,
 * nonce mismatch or signature failure is reported as an {@link AdesException}.</p>
 */
public final class OnlineOcspSource implements OcspSource
{
    /**
     * NCA OCSP responder address.
     */
    public static final String DEFAULT_OCSP_URL = "http://ocsp.quaberex.gov.kz";

    /**
     * id-pe-authorityInfoAccess.
     */
    private static final String AIA_OID = "1.3.6.1.5.5.7.1.1";

    /**
     * id-ad-ocsp.
     */
    private static final String AD_OCSP_OID = "1.3.6.1.5.5.7.48.1";

    /**
     * id-kp-OCSPSigning — the extended key usage a delegated OCSP responder certificate must carry.
     */
    private static final String ID_KP_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    /**
     * Shared by every instance and every call; each request draws a fresh nonce from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String providerName;

    private final String defaultUrl;

    private final String hashAlgorithm;

    /**
     * Defaults are 10 s to connect and 30 s to read. These fields are not final, so setTimeouts
     * changes apply to requests started afterwards.
     */
    private int connectTimeoutMillis = 10_000;

    private int readTimeoutMillis = 30_000;

    /**
     * Creates a source without a default responder (certificates without an OCSP AIA get no token), using SHA-1 for
     * the {@code CertID}.
     *
     * @param providerName
     *            the JCA provider used for digests and signature verification
     */
    public OnlineOcspSource(final String providerName)
    {
        // A null default URL means a certificate without an OCSP AIA gets a null token, not an
        // error.
        this(providerName, null, CertificateID.HASH_SHA1);
    }

    /**
     * @param providerName
     *            the JCA provider used for digests and signature verification
     *
     * @param defaultUrl
     *            the responder used when the certificate carries no OCSP AIA; may be {@code null} to require an AIA
     *
     * @param hashAlgorithm
     *            the digest algorithm for the {@code CertID}
     */
    public OnlineOcspSource(final String providerName, final String defaultUrl, final String hashAlgorithm)
    {
        this.providerName = providerName;
        this.defaultUrl = defaultUrl;
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Overrides the connect/read timeouts (milliseconds).
     *
     * @param connectTimeoutMillis
     *            the connect timeout in milliseconds
     *
     * @param readTimeoutMillis
     *            the read timeout in milliseconds
     */
    public void setTimeouts(final int connectTimeoutMillis, final int readTimeoutMillis)
    {
        // There is no range check here. HttpURLConnection treats 0 as no timeout and rejects
        // negative values only when post applies them.
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public OcspToken getOcspToken(final X509Certificate certificate, final X509Certificate issuer)
            throws AdesException
    {
        // The URL is resolved first, so nothing is generated or sent when there is no responder.
        final String url = resolveResponderUrl(certificate);
        if (url == null)
        {
            return null;
        }

        // 16 random bytes per call tie the answer to this request.
        final byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);

        try
        {
            final byte[] request = buildRequest(certificate, issuer, nonce);
            final byte[] responseBytes = post(url, request);

            final OCSPResp response = new OCSPResp(responseBytes);
            if (response.getStatus() != OCSPRespStatus.SUCCESSFUL)
            {
                // The numeric status is followed by its symbolic name, e.g. "3 (tryLater)".
                throw new AdesException(AdesErrorCode.OCSP_FAILED, "OCSP responder " + url
                        + " returned status " + response.getStatus() + " (" + ocspStatusName(response.getStatus())
                        + ")");
            }

            final BasicOCSPResp basic = (BasicOCSPResp)response.getResponseObject();

            // Both checks must pass before a token is built. The nonce check only applies when the
            // responder echoes a nonce.
            checkNonce(basic, nonce);
            verifySignature(basic, issuer, url);

            return new OcspToken(basic);
        }
        catch (final IOException e)
        {
            // IOException also arises from decoding the nonce extension and from a malformed URL,
            // so those cases get this transport message too.
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "OCSP transport to " + url + " failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        catch (final OCSPException | NoSuchProviderException e)
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED,
                    "OCSP response from " + url + " could not be processed: " + e.getMessage(), e);
        }
    }

    /**
     * Status 0 never reaches here. Values without a name, including 4, fall back to the numeric
     * text.
     */
    private static String ocspStatusName(final int status)
    {
        switch (status)
        {
            case OCSPRespStatus.MALFORMED_REQUEST:
                return "malformedRequest";
            case OCSPRespStatus.INTERNAL_ERROR:
                return "internalError";
            case OCSPRespStatus.TRY_LATER:
                return "tryLater";
            case OCSPRespStatus.SIGREQUIRED:
                return "sigRequired";
            case OCSPRespStatus.UNAUTHORIZED:
                return "unauthorized";
            default:
                return "status " + status;
        }
    }

    /**
     * The CertID hashes the issuer's name and key with hashAlgorithm and carries the certificate's
     * serial. Each request asks about exactly one certificate.
     */
    private byte[] buildRequest(final X509Certificate certificate, final X509Certificate issuer, final byte[] nonce)
            throws OCSPException, IOException
    {
        final OCSPReqGenerator generator = new OCSPReqGenerator();
        generator.addRequest(
                new CertificateID(hashAlgorithm, issuer, certificate.getSerialNumber(), providerName));

        final Hashtable<Object, Object> extensions = new Hashtable<>();
        // The extension is non-critical, so responders that ignore nonces still answer. The double
        // OCTET STRING wrap matches the two unwraps in checkNonce.
        extensions.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
                new X509Extension(false, new DEROctetString(new DEROctetString(nonce))));
        generator.setRequestExtensions(new X509Extensions(extensions));

        return generator.generate().getEncoded();
    }

    private void checkNonce(final BasicOCSPResp basic, final byte[] nonce) throws AdesException, IOException
    {
        // A response without a nonce is accepted. Only an echoed nonce is compared.
        final byte[] extension = basic.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        if (extension == null)
        {
            return;
        }

        // The extension value is an OCTET STRING wrapping the nonce value (which itself is an OCTET STRING).
        final byte[] outer = ((DEROctetString)ASN1Object.fromByteArray(extension)).getOctets();
        final byte[] echoed = ((DEROctetString)ASN1Object.fromByteArray(outer)).getOctets();

        // The whole byte array is compared, so an echo of a different length also fails.
        if (!Arrays.equals(nonce, echoed))
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "OCSP nonce mismatch \u2014 possible replay");
        }
    }

    private void verifySignature(final BasicOCSPResp basic, final X509Certificate issuer, final String url)
            throws AdesException, OCSPException, NoSuchProviderException
    {
        final X509Certificate[] responderCerts = basic.getCerts(providerName);

        // With no embedded certificates, the issuer's own key must have signed the response, and
        // no EKU is required.
        if (responderCerts != null && responderCerts.length > 0)
        {
            // Only the first embedded certificate is considered, so the responder certificate must
            // come first.
            final X509Certificate responder = responderCerts[0];

            if (!basic.verify(responder.getPublicKey(), providerName))
            {
                throw new AdesException(AdesErrorCode.OCSP_FAILED,
                        "OCSP response signature from " + url + " could not be verified");
            }

            // Authorisation runs only after this certificate's key has verified the response.
            authorizeResponder(responder, issuer, url);
        }
        else if (!basic.verify(issuer.getPublicKey(), providerName))
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED,
                    "OCSP response signature from " + url + " could not be verified");
        }
    }

    /**
     * Authorises a delegated OCSP responder certificate.
     *
     * <p>A signature that merely verifies is not enough: the issuer certificate itself answers for itself; a delegated
     * responder must be issued by the certificate's CA, carry the {@code id-kp-OCSPSigning} extended key usage
     * <em>and</em> be within its validity period.</p>
     */
    private void authorizeResponder(final X509Certificate responder, final X509Certificate issuer, final String url)
            throws AdesException
    {
        // An embedded copy of the issuer certificate is the issuer answering for itself, so
        // neither the issuance check nor the EKU check applies.
        if (responder.equals(issuer))
        {
            return;
        }

        try
        {
            // Any failure here counts as "not issued by the CA": a bad signature, an unknown
            // provider or an unsuitable key.
            responder.verify(issuer.getPublicKey(), providerName);
        }
        catch (final Exception e)
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED,
                    "OCSP responder certificate from " + url + " is not issued by the certificate's CA");
        }

        // The EKU is checked only once issuance by the CA is established.
        if (!hasOcspSigning(responder))
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "OCSP responder certificate from " + url
                    + " lacks the id-kp-OCSPSigning extended key usage");
        }

        try
        {
            responder.checkValidity();
        }
        catch (final CertificateException e)
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED,
                    "OCSP responder certificate from " + url + " is outside its validity period");
        }
    }

    /**
     * @return {@code true} when the responder certificate's extended key usage includes {@code id-kp-OCSPSigning}
     */
    static boolean hasOcspSigning(final X509Certificate responder)
    {
        try
        {
            // This is null when the certificate has no EKU extension, which gives false.
            final List<String> extendedKeyUsage = responder.getExtendedKeyUsage();
            return extendedKeyUsage != null && extendedKeyUsage.contains(ID_KP_OCSP_SIGNING);
        }
        catch (final CertificateParsingException e)
        {
            // An unparsable EKU is treated the same as a missing one.
            return false;
        }
    }

    /**
     * Resolves the OCSP responder URL from the certificate's AIA extension, or the configured {@link #defaultUrl} when
     * no AIA OCSP URI is present. Returns {@code null} when neither yields a URL.
     */
    private String resolveResponderUrl(final X509Certificate certificate) throws AdesException
    {
        // getExtensionValue returns the extnValue OCTET STRING, hence the extra unwrap below.
        final byte[] extension = certificate.getExtensionValue(AIA_OID);
        if (extension == null)
        {
            return defaultUrl;
        }

        try
        {
            final byte[] octets = ((DEROctetString)ASN1Object.fromByteArray(extension)).getOctets();
            final AuthorityInformationAccess aia = AuthorityInformationAccess
                    .getInstance(ASN1Object.fromByteArray(octets));

            // The first id-ad-ocsp entry with a URI location wins. caIssuers entries and non-URI
            // OCSP locations are skipped.
            for (final AccessDescription access : aia.getAccessDescriptions())
            {
                if (AD_OCSP_OID.equals(access.getAccessMethod().getId()))
                {
                    final GeneralName location = access.getAccessLocation();
                    if (location.getTagNo() == GeneralName.uniformResourceIdentifier)
                    {
                        return DERIA5String.getInstance(location.getName()).getString();
                    }
                }
            }
            // An AIA without a usable OCSP URI also falls back to defaultUrl, which may be null.
            return defaultUrl;
        }
        catch (final IOException e)
        {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "Cannot parse AIA extension", e);
        }
    }

    private byte[] post(final String url, final byte[] request) throws IOException, AdesException
    {
        // The URL comes from the certificate's AIA or from defaultUrl.
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

        try
        {
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");

            try (OutputStream out = connection.getOutputStream())
            {
                out.write(request);
            }

            final int status = connection.getResponseCode();
            // Only 200 is accepted; any other code is reported with its number.
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new AdesException(AdesErrorCode.OCSP_FAILED,
                        "OCSP responder " + url + " returned HTTP " + status);
            }

            // The body is read fully into memory, in 8 KiB chunks, until end of stream.
            try (InputStream in = connection.getInputStream())
            {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1)
                {
                    buffer.write(chunk, 0, read);
                }
                return buffer.toByteArray();
            }
        }
        finally
        {
            // This runs on success and on every failure path.
            connection.disconnect();
        }
    }
}
