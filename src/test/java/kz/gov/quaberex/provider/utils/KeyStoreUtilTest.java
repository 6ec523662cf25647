/*
 * Covers KeyStoreUtil over JKS files, generated PKCS12 files and simulated tokens. Entries are
 * listed and filtered by certificate type, signing entities are read with and without chains, and
 * passwords are changed and entries deleted. Generated keys later receive their certificate, which
 * renames the file. Tokens live in reader directories under kalkan.pcsc.dir, each marked by a file
 * named after its type. The csr helper generates a key in a storage, and the issue helper
 * certifies that key with the test CA, so the generate, issue and install order mirrors enrolment.
 * Provider and PKI fixture are set once and shared.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;
import kz.gov.quaberex.reference.PublicPartInfo;

class KeyStoreUtilTest {

    /** Named after the test: the provider keeps the tokens it opened by reader name for the whole JVM. */
    private static final String TOKEN_READER = "KeyStoreUtilTest token";
    /**
     * Kept apart from TOKEN_READER so the two simulated readers never share a name.
     */
    private static final String ID_CARD_READER = "KeyStoreUtilTest ID card";
    private static final String RSA256 = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
    /**
     * Used both for the CSR and for the issued certificate, so the installed certificate's subject
     * matches the request.
     */
    private static final String SUBJECT = "CN=TEST SUBJECT, SERIALNUMBER=IIN123456789012, C=KZ";
    private static final char[] PW = TestPki.PASSWORD;

    private static Provider provider;
    private static TestPki pki;

    @BeforeAll
    static void init() throws Exception {
        // The provider must be registered before javax.smartcardio.TerminalFactory is first used.
        provider = ProviderUtil.loadKalkanProvider();
        pki = TestPki.get();
    }

    /**
     * Returns only the code, for asserts that need nothing else from the exception.
     */
    private static ProviderUtilExceptionCode code(Executable call) {
        return assertThrows(ProviderUtilException.class, call).getCode();
    }

    /**
     * Generates a 1024-bit RSA key with a SHA-256 request signature in the given storage and
     * container, and returns the request as PEM.
     */
    private static String csr(Storage storage, String container) throws Exception {
        return KeyStoreUtil.genKeyPairAndGetCSR(storage, container, PW, RSA256, 1024, new X509Name(SUBJECT), null, Set.of(), provider);
    }

    /** A certificate from the test CA for the key of the CSR. */
    private static X509Certificate issue(String csr, int keyUsage, String... extKeyUsages) throws Exception {
        // Takes the public key from the request and has the test CA certify it; the three trailing
        // nulls are passed as is.
        PublicKey key = CSRUtil.getPKCS10CertificationRequest(csr).getPublicKey();
        return pki.issue(key, SUBJECT, keyUsage, extKeyUsages, null, null, null);
    }

    @Test
    void fileStoreEntriesSigningEntitiesAndChanges(@TempDir Path dir) throws Exception {
        // Three kinds of entry: "sign" with its full chain, "auth" with the leaf only, and "ca" as
        // a certificate entry.
        KeyStore store = KeyStore.getInstance("JKS", provider);
        store.load(null, null);
        store.setKeyEntry("sign", pki.signer.key(), PW, pki.signer.chain());
        store.setKeyEntry("auth", pki.auth.key(), PW, new Certificate[] {pki.auth.cert()});
        store.setCertificateEntry("ca", pki.caCert);
        String file = dir.resolve("store.jks").toString();
        try (OutputStream out = Files.newOutputStream(Path.of(file))) {
            store.store(out, PW);
        }

        // A null type means no filter, so all three aliases are returned.
        assertEquals(Set.of("sign", "auth", "ca"), KeyStoreUtil.getKeyStoreEntries(Storage.JKS, file, null, PW, provider).keySet());
        // The CA certificate is of no KNCA type and is passed over.
        assertEquals(Set.of("sign"), KeyStoreUtil.getKeyStoreEntries(Storage.JKS, file, KNCACertificateType.SIGNATURE, PW, provider).keySet());
        assertEquals(Set.of("auth"), KeyStoreUtil.getKeyStoreEntries(Storage.JKS, file, KNCACertificateType.AUTHENTICATION, PW, provider).keySet());

        KeyStore keyStore = KeyStoreUtil.getKeyStore(Storage.JKS, file, PW, provider);
        // Only the leaf comes back, even though "sign" was stored with signer.chain().
        assertEquals(List.of(pki.signer.cert()), KeyStoreUtil.getSigningEntity(keyStore, "sign", PW).getCertificateChain());
        // The chained variant builds [signer, ca] from the given CA list.
        assertEquals(List.of(pki.signer.cert(), pki.caCert),
                KeyStoreUtil.getSigningEntityChained(keyStore, "sign", PW, List.of(pki.caCert)).getCertificateChain());
        // The bundled CA store ships empty, so no chain can be built from it.
        assertTrue(KeyStoreUtil.getDefaultCACerts().isEmpty());
        // The default variant draws on the empty bundled list and fails with NO_CACERT_LIST.
        assertEquals(ProviderUtilExceptionCode.NO_CACERT_LIST,
                code(() -> KeyStoreUtil.getSigningEntityDefaultChained(keyStore, "sign", PW)));

        ProviderUtilException wrong = assertThrows(ProviderUtilException.class,
                () -> KeyStoreUtil.getKeyStore(Storage.JKS, file, "wrong1".toCharArray(), provider));
        assertEquals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, wrong.getCode());
        // File stores have no retry counter, so the count is -1.
        assertEquals(-1, wrong.getRetryCount());

        char[] newPassword = "new123".toCharArray();
        // The file is rewritten in place, so the old password no longer opens it.
        KeyStoreUtil.changePassword(Storage.JKS, file, PW, newPassword, provider);
        assertEquals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD,
                code(() -> KeyStoreUtil.getKeyStore(Storage.JKS, file, PW, provider)));
        // Needs the new password; afterwards only the two key entries remain.
        KeyStoreUtil.deleteEntry(Storage.JKS, file, newPassword, "ca", provider);
        assertEquals(Set.of("sign", "auth"), KeyStoreUtil.getKeyStoreEntries(Storage.JKS, file, null, newPassword, provider).keySet());
    }

    @Test
    void generatedKeyTakesItsCertificate(@TempDir Path dir) throws Exception {
        // With PKCS12 the container is a directory; the key lands in a file named from the
        // algorithm and the hex key id, e.g. RSA256_<keyId>.p12.
        String csr = csr(Storage.PKCS12, dir.toString());
        String keyId = Hex.encodeStr(KALKANUtils.createKeyId(CSRUtil.getPKCS10CertificationRequest(csr).getPublicKey()));
        String file = dir.resolve("RSA256_" + keyId + ".p12").toString();
        Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, file, null, PW, provider);
        assertEquals(Set.of(keyId), entries.keySet());
        // The alias is the key id, and no certificate is present until one is installed.
        assertNull(entries.get(keyId).getCertificate());
        assertEquals("RSA", entries.get(keyId).getAlgorithm());
        // No password change before the certificate is installed.
        assertEquals(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT,
                code(() -> KeyStoreUtil.changePassword(Storage.PKCS12, file, PW, "abc123".toCharArray(), provider)));
        // No store in the folder holds the key of another certificate.
        assertEquals(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND,
                code(() -> KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.toString(), PW, pki.signer.cert(), provider)));

        // An authentication certificate renames the store.
        X509Certificate cert = issue(csr, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, TestPki.CLIENT_AUTH);
        // The certificate has clientAuth in its extended key usage, so the file gets an AUTH_
        // prefix.
        String authFile = dir.resolve("AUTH_RSA256_" + keyId + ".p12").toString();
        // Returns the new path, and the old file is removed.
        assertEquals(authFile, KeyStoreUtil.setX509Certificate(Storage.PKCS12, dir.toString(), PW, cert, provider));
        assertFalse(Files.exists(Path.of(file)));
        assertEquals(cert, KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, authFile, KNCACertificateType.AUTHENTICATION, PW, provider).get(keyId).getCertificate());

        // A PKCS12 password needs a digit and a Latin letter.
        assertEquals(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN,
                code(() -> KeyStoreUtil.changePassword(Storage.PKCS12, authFile, PW, "abcdef".toCharArray(), provider)));
        // Has both Latin letters and digits, so it passes the PKCS12 pattern.
        char[] newPassword = "abc123".toCharArray();
        KeyStoreUtil.changePassword(Storage.PKCS12, authFile, PW, newPassword, provider);
        KeyStore keyStore = KeyStoreUtil.getKeyStore(Storage.PKCS12, authFile, newPassword, provider);
        // The private key opens with the new password under the same key-id alias.
        assertNotNull(KeyStoreUtil.getSigningEntity(keyStore, keyId, newPassword).getKey());
        // Only JKS files and tokens delete entries.
        assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
                code(() -> KeyStoreUtil.deleteEntry(Storage.PKCS12, authFile, newPassword, keyId, provider)));
    }

    @Test
    void softwareTokens(@TempDir Path readers) throws Exception {
        // Token reader: KAZTOKEN marker plus a PKCS12 holding the signer key under "sign".
        Path token = Files.createDirectories(readers.resolve(TOKEN_READER));
        Files.writeString(token.resolve("KAZTOKEN"), "0001");
        pki.signer.p12(token.resolve("token.p12"), "sign");
        // ID card reader: KZIDCARD marker, public.properties with the owner's data, and the auth
        // key under "RSA_AUTH".
        Path idCard = Files.createDirectories(readers.resolve(ID_CARD_READER));
        Files.writeString(idCard.resolve("KZIDCARD"), "0002");
        Files.writeString(idCard.resolve("public.properties"), "IIN=123456789012\nLASTNAME=TEST\nFIRSTNAME=SUBJECT\n");
        pki.auth.p12(idCard.resolve("token.p12"), "RSA_AUTH");
        // Restored in finally, as in the other token tests.
        String old = System.setProperty("kalkan.pcsc.dir", readers.toString());
        try {
            // loadSlotList returns only the readers whose marker matches the storage type.
            assertEquals(List.of(TOKEN_READER), KeyStoreUtil.loadSlotList(Storage.KAZTOKEN));
            assertEquals(List.of(ID_CARD_READER), KeyStoreUtil.loadSlotList(Storage.KZIDCARD));
            // The IIN comes from the reader's public.properties.
            assertEquals("123456789012", KeyStoreUtil.getPublicPartInfo(Storage.KZIDCARD, ID_CARD_READER, PublicPartInfo.IIN));

            ProviderUtilException wrong = assertThrows(ProviderUtilException.class,
                    () -> KeyStoreUtil.getKeyStore(Storage.KAZTOKEN, TOKEN_READER, "000000".toCharArray(), provider));
            assertEquals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, wrong.getCode());
            // Tokens report the attempts left, 9 here, where file stores report -1.
            assertEquals(9, wrong.getRetryCount());

            // A new key on the token, without a certificate until the issued one is installed.
            String csr = csr(Storage.KAZTOKEN, TOKEN_READER);
            Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN, TOKEN_READER, null, PW, provider);
            // The existing "sign" entry plus the newly generated key.
            assertEquals(2, entries.size());
            X509Certificate cert = issue(csr, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
            // For tokens the returned location is the reader name, not a file path.
            assertEquals(TOKEN_READER, KeyStoreUtil.setX509Certificate(Storage.KAZTOKEN, TOKEN_READER, PW, cert, provider));
            // The installed certificate is found under the alias equal to its key id.
            assertEquals(cert, KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN, TOKEN_READER, null, PW, provider)
                    .get(X509Util.getKeyId(cert)).getCertificate());

            // An ID card takes a key in its own slot, for its owner only.
            KeyStoreUtil.genKeyPairAndGetCSR(Storage.KZIDCARD, ID_CARD_READER, PW, RSA256, 1024,
                    new X509Name("CN=TEST SUBJECT, SURNAME=TEST, SERIALNUMBER=IIN123456789012"), null, Set.of(), provider);
            // After generation the RSA_AUTH entry has no certificate, so the new key took that
            // slot. The subject's IIN and surname match public.properties.
            assertNull(KeyStoreUtil.getKeyStoreEntries(Storage.KZIDCARD, ID_CARD_READER, null, PW, provider).get("RSA_AUTH").getCertificate());
            // A subject with another IIN than the card's owner is refused with
            // INCORRECT_SUBJECTDN_VALUE.
            assertEquals(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, code(() -> KeyStoreUtil.genKeyPairAndGetCSR(Storage.KZIDCARD,
                    ID_CARD_READER, PW, RSA256, 1024, new X509Name("CN=X, SERIALNUMBER=IIN210987654321"), null, Set.of(), provider)));
        } finally {
            if (old == null) {
                System.clearProperty("kalkan.pcsc.dir");
            } else {
                System.setProperty("kalkan.pcsc.dir", old);
            }
        }
    }
}
