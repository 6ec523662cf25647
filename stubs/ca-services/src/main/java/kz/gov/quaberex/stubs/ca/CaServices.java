/*
 * Stand-in for the certification authority's online services: the RFC 3161 time-stamp authority,
 * the OCSP responder and the CRL distribution point, served over HTTP on 127.0.0.1. Every answer
 * is computed from the request, the CA's key and certificate, and the list of revoked serials.
 */
package kz.gov.quaberex.stubs.ca;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.quaberex.kalkan.asn1.x509.CRLNumber;
import kz.gov.quaberex.kalkan.asn1.x509.CRLReason;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPointName;
import kz.gov.quaberex.kalkan.asn1.x509.ExtendedKeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPRespGenerator;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPReq;
import kz.gov.quaberex.kalkan.ocsp.OCSPRespGenerator;
import kz.gov.quaberex.kalkan.ocsp.Req;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.tsp.TSPAlgorithms;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponseGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampTokenGenerator;
import kz.gov.quaberex.kalkan.x509.X509V2CRLGenerator;
import kz.gov.quaberex.kalkan.x509.X509V3CertificateGenerator;
import kz.gov.quaberex.kalkan.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * The CA's time-stamp ({@code /tsp}), OCSP ({@code /ocsp}) and CRL ({@code /crl}) services.
 * Requests come by POST (DER body) or by GET (Base64 of the DER, URL-encoded or not, after the
 * service path and a slash).
 */
public final class CaServices {
    private static final String PROVIDER = KalkanProvider.PROVIDER_NAME;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final String signatureAlgorithm;
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final X509Certificate tsaCert;
    private final TimeStampResponseGenerator tsaGenerator;
    private volatile PrivateKey ocspKey;
    private volatile X509Certificate ocspCert;
    private volatile boolean echoNonce = true;

    /**
     * Starts the services with the first key entry of the CA's key store.
     *
     * @param port 0 for an ephemeral port
     */
    public static CaServices start(int port, KeyStore caKeyStore, char[] password) throws Exception {
        for (String alias : Collections.list(caKeyStore.aliases())) {
            if (caKeyStore.isKeyEntry(alias)) {
                return start(port, (PrivateKey) caKeyStore.getKey(alias, password),
                        (X509Certificate) caKeyStore.getCertificate(alias));
            }
        }
        throw new KeyStoreException("The CA key store has no key entry");
    }

    /**
     * Starts the services for the CA's key and certificate; registers the KALKAN provider if it is
     * absent.
     *
     * @param port 0 for an ephemeral port
     */
    public static CaServices start(int port, PrivateKey caKey, X509Certificate caCert) throws Exception {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new KalkanProvider());
        }
        return new CaServices(port, caKey, caCert);
    }

    private CaServices(int port, PrivateKey caKey, X509Certificate caCert) throws Exception {
        this.caKey = caKey;
        this.caCert = caCert;
        ocspResponder(caKey, caCert);
        this.signatureAlgorithm = "SHA256with" + ("EC".equals(caKey.getAlgorithm()) ? "ECDSA" : caKey.getAlgorithm());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The TSA certificate names the services' own OCSP and CRL URLs, so the port must be known.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        keyPairGenerator.initialize(2048);
        KeyPair tsaKeys = keyPairGenerator.generateKeyPair();
        tsaCert = issueTsaCertificate(tsaKeys);
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert,
                TSPAlgorithms.SHA256, KNCAObjectIdentifiers.tsa_rsa_policy.getId());
        // Sent only when the request asks for certificates.
        tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(List.of(tsaCert, caCert)), PROVIDER));
        tsaGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        server.createContext("/tsp", exchange -> serve(exchange, "application/timestamp-reply", this::timeStamp));
        server.createContext("/ocsp", exchange -> serve(exchange, "application/ocsp-response", this::ocsp));
        server.createContext("/crl", exchange -> serve(exchange, "application/pkix-crl", request -> crl()));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tspUrl() {
        return baseUrl() + "/tsp";
    }

    public String ocspUrl() {
        return baseUrl() + "/ocsp";
    }

    public String crlUrl() {
        return baseUrl() + "/crl";
    }

    /** The certificate of the time-stamp authority, issued by the CA at start. */
    public X509Certificate tsaCertificate() {
        return tsaCert;
    }

    /** Revokes the serial from now on, in OCSP answers and the CRL. */
    public void revoke(BigInteger serial) {
        revoked.putIfAbsent(serial, new Date());
    }

    /** Signs later OCSP answers with this key and sends this certificate with them (the CA's by default). */
    public void ocspResponder(PrivateKey key, X509Certificate cert) {
        ocspKey = key;
        ocspCert = cert;
    }

    /** Whether later OCSP answers echo the request's nonce (they do by default). */
    public void echoNonce(boolean echo) {
        echoNonce = echo;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Service {
        byte[] answer(byte[] request) throws Exception;
    }

    private static void serve(HttpExchange exchange, String contentType, Service service) {
        try (exchange) {
            byte[] reply;
            int status = 200;
            try {
                byte[] request;
                if ("POST".equals(exchange.getRequestMethod())) {
                    request = exchange.getRequestBody().readAllBytes();
                } else {
                    // getPath decodes %2B, %2F and %3D and keeps a literal '+'.
                    String path = exchange.getRequestURI().getPath();
                    String encoded = path.substring(Math.min(path.length(), exchange.getHttpContext().getPath().length() + 1));
                    request = Base64.getDecoder().decode(encoded);
                }
                reply = service.answer(request);
                exchange.getResponseHeaders().set("Content-Type", contentType);
            } catch (Exception e) {
                status = 400;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            // The client went away; nothing more to answer.
        }
    }

    /** RFC 3161: the policy is the request's, else the RSA TSA policy; the nonce is echoed. */
    private byte[] timeStamp(byte[] request) throws Exception {
        return tsaGenerator.generate(new TimeStampRequest(request), new BigInteger(64, RANDOM), new Date(), PROVIDER)
                .getEncoded();
    }

    /** Good, revoked (with its time) or, for another issuer, unknown; the nonce extension is echoed. */
    private byte[] ocsp(byte[] request) throws Exception {
        OCSPReq ocspReq;
        try {
            ocspReq = new OCSPReq(request);
        } catch (Exception e) {
            return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
        }
        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(ocspCert.getPublicKey());
        for (Req req : ocspReq.getRequestList()) {
            CertificateID id = req.getCertID();
            Date revokedAt = revoked.get(id.getSerialNumber());
            CertificateStatus status = !id.matchesIssuer(caCert, PROVIDER) ? new UnknownStatus()
                    : revokedAt != null ? new RevokedStatus(revokedAt, CRLReason.unspecified) : CertificateStatus.GOOD;
            generator.addResponse(id, status);
        }
        X509Extensions extensions = ocspReq.getRequestExtensions();
        X509Extension nonce = extensions == null ? null : extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null && echoNonce) {
            Hashtable<Object, Object> echoed = new Hashtable<>();
            echoed.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
            generator.setResponseExtensions(new X509Extensions(echoed));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, generator.generate(signatureAlgorithm,
                ocspKey, new X509Certificate[] {ocspCert}, new Date(), PROVIDER)).getEncoded();
    }

    /** A full CRL of the revoked serials, valid for a day. */
    private byte[] crl() throws Exception {
        X509V2CRLGenerator generator = new X509V2CRLGenerator();
        long now = System.currentTimeMillis();
        generator.setIssuerDN(caCert.getSubjectX500Principal());
        generator.setThisUpdate(new Date(now));
        generator.setNextUpdate(new Date(now + 86_400_000L));
        generator.setSignatureAlgorithm(signatureAlgorithm);
        revoked.forEach((serial, date) -> generator.addCRLEntry(serial, date, CRLReason.unspecified));
        generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
        generator.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(now)));
        return generator.generate(caKey, PROVIDER).getEncoded();
    }

    private X509Certificate issueTsaCertificate(KeyPair tsaKeys) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(63, RANDOM).add(BigInteger.ONE));
        generator.setIssuerDN(caCert.getSubjectX500Principal());
        generator.setSubjectDN(new X500Principal("CN=Time-Stamp Authority, O=CA services stand-in"));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 3_600_000L));
        generator.setNotAfter(caCert.getNotAfter());
        generator.setPublicKey(tsaKeys.getPublic());
        generator.setSignatureAlgorithm(signatureAlgorithm);
        generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        generator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
        generator.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl())));
        generator.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl()))), null, null)}));
        return generator.generate(caKey, PROVIDER);
    }

    /**
     * Starts the services by hand:
     * {@code CaServices <ca.p12> <password> [port [file of revoked serials, one hexadecimal serial a line]]}.
     */
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore caKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            caKeyStore.load(in, password);
        }
        CaServices services = start(args.length > 2 ? Integer.parseInt(args[2]) : 0, caKeyStore, password);
        if (args.length > 3) {
            for (String line : Files.readAllLines(Path.of(args[3]))) {
                if (!line.isBlank()) {
                    services.revoke(new BigInteger(line.trim(), 16));
                }
            }
        }
        System.out.println("TSP " + services.tspUrl() + ", OCSP " + services.ocspUrl() + ", CRL " + services.crlUrl());
    }
}
