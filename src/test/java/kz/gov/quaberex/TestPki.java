/*
 * Builds the certificate infrastructure the tests sign and verify with: a self-signed RSA root CA,
 * a CaServices instance given the CA key, and end-entity certificates that point their OCSP and
 * CRL lookups at those services. get() creates the single instance lazily. The constructor
 * registers the Kalkan provider, makes the CA, starts the services, issues three entities and
 * revokes one of them. Tests then take CertificateVerifier instances that trust the CA, a
 * TspSource that posts to the services, or new certificates through issue and issuing. Those two
 * share one generator setup with the CA certificate itself.
 */
package kz.gov.quaberex;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.ades.algorithm.DigestAlgorithm;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.OcspToken;
import kz.gov.quaberex.ades.cert.OnlineCrlSource;
import kz.gov.quaberex.ades.cert.OnlineOcspSource;
import kz.gov.quaberex.ades.cert.StaticTrustedCertificateSource;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.BasicConstraints;
import kz.gov.quaberex.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPointName;
import kz.gov.quaberex.kalkan.asn1.x509.ExtendedKeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyInformation;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPRespGenerator;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.x509.X509V3CertificateGenerator;
import kz.gov.quaberex.kalkan.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gov.quaberex.kalkan.x509.extension.SubjectKeyIdentifierStructure;
import kz.gov.quaberex.stubs.ca.CaServices;

/**
 * The tests' PKI: an RSA root CA, end-entity certificates whose OCSP (AIA) and CRL distribution
 * point URLs name the local CA services stand-in, and PKCS12 files. One instance per test JVM.
 */
public final class TestPki {
    /**
     * Every key, keystore and certificate operation here names this provider, which the
     * constructor registers when it is missing.
     */
    public static final String PROVIDER = KalkanProvider.PROVIDER_NAME;
    public static final char[] PASSWORD = "123456".toCharArray();
    /** What CertificateConstraints.knca() asks of a signer: the KNCA signing policy and EKU. */
    public static final String SIGNING_POLICY = "1.2.398.3.3.2";
    public static final String EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";
    public static final String INDIVIDUAL = "1.2.398.3.3.4.1.1";
    public static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    /**
     * One generator shared by all serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guarded by the synchronized get(), so concurrent first calls still build one PKI and start
     * one CaServices.
     */
    private static TestPki shared;

    public final KeyPair caKeys;
    public final X509Certificate caCert;
    public final CaServices services;
    /** digitalSignature + nonRepudiation; EKU emailProtection and individual; the signing policy. */
    public final Entity signer;
    /** digitalSignature + keyEncipherment; EKU clientAuth. */
    public final Entity auth;
    /** Issued like the signer, then revoked. */
    public final Entity revokedSigner;

    /** A key with its certificate, issued by the test CA. */
    public record Entity(PrivateKey key, X509Certificate cert, X509Certificate caCert) {
        /**
         * Leaf first, then the CA, the order a keystore key entry's chain must have.
         */
        public X509Certificate[] chain() {
            return new X509Certificate[] {cert, caCert};
        }

        /** Writes the key and its chain under the alias, both protected by {@link TestPki#PASSWORD}. */
        public Path p12(Path file, String alias) throws Exception {
            KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
            // Loading with null streams creates an empty store; setKeyEntry would throw on a store
            // that was never loaded.
            store.load(null, null);
            // The same password protects the key entry here and the file's integrity below.
            store.setKeyEntry(alias, key, PASSWORD, chain());
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, PASSWORD);
            }
            return file;
        }
    }

    /** The shared PKI; the first call makes the CA, starts the stand-in and issues the entities. */
    public static synchronized TestPki get() throws Exception {
        if (shared == null) {
            shared = new TestPki();
        }
        return shared;
    }

    private TestPki() throws Exception {
        // Adding the provider only when it is absent keeps a single Kalkan entry in the provider
        // list, even when another setup registered it first.
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new KalkanProvider());
        }
        caKeys = rsaKeys();
        X500Principal caName = new X500Principal("CN=Test Root CA, O=Test PKI, C=KZ");
        // Subject and issuer are the same name and the certificate is signed with its own key
        // below, so the CA is self-signed; only certificate and CRL signing are allowed.
        X509V3CertificateGenerator generator = generator(caKeys.getPublic(), caName, caName, KeyUsage.keyCertSign | KeyUsage.cRLSign);
        // Critical basic constraints with cA set to true let path building accept this certificate
        // as an issuer.
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        caCert = generator.generate(caKeys.getPrivate(), PROVIDER);
        // The services receive the CA's key and certificate; the verifier tests expect the CRLs
        // fetched from them to verify under this CA's key.
        services = CaServices.start(0, caKeys.getPrivate(), caCert);
        String[] signerUsages = {EMAIL_PROTECTION, INDIVIDUAL};
        int signing = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        // The signer gets the key usages, EKUs and policy that the constraint test expects a KNCA
        // signer to pass with, and the auth entity below lacks them.
        signer = entity("CN=Test Signer, SERIALNUMBER=IIN123456789012, C=KZ", signing, signerUsages, SIGNING_POLICY);
        auth = entity("CN=Test Auth, SERIALNUMBER=IIN123456789012, C=KZ",
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment, new String[] {CLIENT_AUTH});
        // Issued with the same usages and policy as the signer and then revoked by serial number,
        // so it differs from the signer only in name, key and revocation status at the services.
        revokedSigner = entity("CN=Revoked Signer, SERIALNUMBER=IIN210987654321, C=KZ", signing, signerUsages, SIGNING_POLICY);
        services.revoke(revokedSigner.cert().getSerialNumber());
    }

    /** Trusts the test CA; with {@code online}, fetches revocation data from the stand-in. */
    public CertificateVerifier verifier(boolean online) {
        // Without online sources the verifier holds only the trust anchor and fetches no
        // revocation data.
        CertificateVerifier.Builder builder = trustingCa();
        if (online) {
            // These sources read the URLs embedded in each certificate, which entity() points at
            // the running services.
            builder.crlSource(new OnlineCrlSource(PROVIDER)).ocspSource(new OnlineOcspSource(PROVIDER));
        }
        return builder.build();
    }

    /** Trusts the test CA, but its OCSP answers "good" for any certificate, signed by {@link #auth}, no OCSP responder. */
    public CertificateVerifier misinformedVerifier() {
        // The lambda builds each answer locally without contacting any server: it reports GOOD for
        // whatever certificate it is asked about and signs with auth's key, whose certificate was
        // issued for client authentication only.
        return trustingCa().ocspSource((certificate, issuer) -> {
                    try {
                        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(auth.cert().getPublicKey());
                        // The certificate ID hashes the issuer with SHA-1 and carries the serial
                        // of the certificate asked about, so it matches the certificate under
                        // check.
                        generator.addResponse(new CertificateID(CertificateID.HASH_SHA1, issuer,
                                certificate.getSerialNumber(), PROVIDER), CertificateStatus.GOOD);
                        // The response is stamped with the current time, and auth's certificate
                        // travels with it as the responder certificate.
                        return new OcspToken(generator.generate("SHA256withRSA", auth.key(),
                                new X509Certificate[] {auth.cert()}, new Date(), PROVIDER));
                    } catch (Exception e) {
                        // Any failure while building the answer becomes OCSP_FAILED.
                        throw new AdesException(AdesErrorCode.OCSP_FAILED, e);
                    }
                }).build();
    }

    private CertificateVerifier.Builder trustingCa() {
        // The only trust anchor is the test CA certificate; revocation sources and flags are left
        // to the caller.
        return CertificateVerifier.builder(PROVIDER).trustedCertificateSource(new StaticTrustedCertificateSource(List.of(caCert)));
    }

    /** A caller's TspSource: asks the stand-in's time-stamp service over HTTP POST. */
    public final TspSource tsp = new TspSource() {
        @Override
        public DigestAlgorithm getPreferredDigestAlgorithm() {
            return null;
        }

        @Override
        public TimeStampToken getTimeStamp(DigestAlgorithm digestAlgorithm, byte[] imprint) throws AdesException {
            try {
                TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
                // Asking for the certificate makes the time-stamp authority include its
                // certificate in the token, so the token can be checked without another lookup.
                generator.setCertReq(true);
                // The request names the digest by the OID of the algorithm the caller used to
                // compute the imprint.
                byte[] request = generator.generate(digestAlgorithm.getOid(), imprint).getEncoded();
                HttpURLConnection con = (HttpURLConnection) new URL(services.tspUrl()).openConnection();
                // Enabling output makes HttpURLConnection send a POST with the encoded request as
                // its body.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/timestamp-query");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(request);
                }
                // The whole body is read before parsing; an HTTP error status makes getInputStream
                // throw, which ends in TIMESTAMP_FAILED like a parse error does.
                return new TimeStampResponse(con.getInputStream().readAllBytes()).getTimeStampToken();
            } catch (Exception e) {
                throw new AdesException(AdesErrorCode.TIMESTAMP_FAILED, e);
            }
        }
    };

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // 2048-bit keys for the CA and for every entity; each call makes a fresh pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A new key with a certificate that names the stand-in's OCSP and CRL URLs. */
    public Entity entity(String subjectDn, int keyUsage, String[] extKeyUsages, String... policies) throws Exception {
        // Each entity gets its own key pair, and its certificate points OCSP and CRL at the
        // running services.
        KeyPair keys = rsaKeys();
        return new Entity(keys.getPrivate(), issue(keys.getPublic(), subjectDn, keyUsage, extKeyUsages, policies,
                services.ocspUrl(), services.crlUrl()), caCert);
    }

    /**
     * Issues an end-entity certificate from the CA.
     *
     * @param keyUsage     KeyUsage bits, e.g. {@code KeyUsage.digitalSignature}
     * @param extKeyUsages EKU OIDs; none, or null, leaves the extension out
     * @param ocspUrl      the AIA OCSP URL; null leaves the extension out
     * @param crlUrl       the CRL distribution point, or several separated by spaces; null leaves the extension out
     */
    public X509Certificate issue(PublicKey publicKey, String subjectDn, int keyUsage, String[] extKeyUsages,
                                 String[] policies, String ocspUrl, String crlUrl) throws Exception {
        return issuing(publicKey, subjectDn, keyUsage, extKeyUsages, policies, ocspUrl, crlUrl)
                .generate(caKeys.getPrivate(), PROVIDER);
    }

    /** The CA's generator for {@link #issue}, for a test to change before it generates. */
    public X509V3CertificateGenerator issuing(PublicKey publicKey, String subjectDn, int keyUsage, String[] extKeyUsages,
                                              String[] policies, String ocspUrl, String crlUrl) throws Exception {
        X509V3CertificateGenerator generator = generator(publicKey, new X500Principal(subjectDn),
                caCert.getSubjectX500Principal(), keyUsage);
        // The authority key identifier is derived from the CA certificate, so it matches the
        // subject key identifier the CA received in generator().
        generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
        // Null and empty arrays both leave the extension out, so an empty EKU sequence is never
        // written.
        if (extKeyUsages != null && extKeyUsages.length > 0) {
            Vector<DERObjectIdentifier> usages = new Vector<>();
            for (String oid : extKeyUsages) {
                usages.add(new DERObjectIdentifier(oid));
            }
            generator.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(usages));
        }
        if (policies != null && policies.length > 0) {
            ASN1EncodableVector infos = new ASN1EncodableVector();
            for (String oid : policies) {
                infos.add(new PolicyInformation(new DERObjectIdentifier(oid)));
            }
            // Each policy is a bare PolicyInformation without qualifiers, and all of them go in
            // one non-critical sequence.
            generator.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(infos));
        }
        if (ocspUrl != null) {
            // A single access description with the OCSP method; no CA-issuers entry is written.
            generator.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                    X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        if (crlUrl != null) {
            ASN1EncodableVector names = new ASN1EncodableVector();
            // Splitting on single spaces: an LDAP URL followed by an HTTP URL gives two names
            // inside one distribution point's full name.
            for (String url : crlUrl.split(" ")) {
                names.add(new GeneralName(GeneralName.uniformResourceIdentifier, url));
            }
            // One distribution point with no reason flags and no CRL issuer, so the CRL is taken
            // as issued by the certificate's issuer.
            generator.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(new DERSequence(names))), null, null)}));
        }
        // The generator is returned unsigned so callers can still change fields; the
        // delegated-responder test changes the validity end and generates again.
        return generator;
    }

    private static X509V3CertificateGenerator generator(PublicKey publicKey, X500Principal subject, X500Principal issuer,
                                                        int keyUsage) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        long now = System.currentTimeMillis();
        // A random 63-bit value plus one gives a positive serial from 1 to 2^63, never zero.
        generator.setSerialNumber(new BigInteger(63, RANDOM).add(BigInteger.ONE));
        generator.setIssuerDN(issuer);
        generator.setSubjectDN(subject);
        // Validity starts an hour back (3,600,000 ms), so a certificate is already valid when
        // checked right after issue, even if clocks differ slightly.
        generator.setNotBefore(new Date(now - 3_600_000L));
        // 365 * 86_400_000L is computed as a long because of the L suffix, giving 31,536,000,000
        // ms, one year ahead; as an int product it would overflow.
        generator.setNotAfter(new Date(now + 365 * 86_400_000L));
        generator.setPublicKey(publicKey);
        // Every certificate, the CA's included, is signed with SHA256withRSA, so the signing key
        // must be RSA.
        generator.setSignatureAlgorithm("SHA256withRSA");
        // KeyUsage is marked critical; callers combine the bits with |, as the constructor does.
        generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        // The subject key identifier comes from the public key, so for the CA it matches the
        // authority key identifier that its issued certificates get.
        generator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(publicKey));
        return generator;
    }
}
