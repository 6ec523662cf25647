/*
 * Exercises a keystore-backed token: loading a JKS file, listing its entries, building signing
 * credentials with and without candidate CA certificates, editing and saving the store, and
 * rejecting wrong passwords. It also opens the bundled CA store and a simulated card reader. The
 * simulated reader is a temporary directory pointed to by the kalkan.pcsc.dir system property. The
 * provider name and the TestPki fixture are set once in init and shared by every test. Each test
 * keeps its files in its own JUnit temporary directory.
 */
package kz.gov.quaberex.ades.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

class KeyStoreTokenTest {

    /** Named after the test: the provider keeps the tokens it opened by reader name for the whole JVM. */
    private static final String READER = "KeyStoreTokenTest reader";

    /**
     * Provider name returned by AdesContext.initialize, passed to KeyStore.getInstance and to
     * every KeyStoreToken load.
     */
    private static String provider;
    private static TestPki pki;

    @BeforeAll
    static void init() throws Exception {
        // The provider must be registered before javax.smartcardio.TerminalFactory is first used.
        provider = AdesContext.initialize().getProviderName();
        // Shared PKI fixture: a CA, a signer, an auth entity and their keys, reused by every test
        // in the class.
        pki = TestPki.get();
    }

    @Test
    void fileStoreEntriesCredentialsAndChanges(@TempDir Path dir) throws Exception {
        TestPki.Entity signer = pki.signer;
        // A key entry holding only the leaf, so the chain must come from the candidates.
        KeyStore jks = KeyStore.getInstance("JKS", provider);
        // load(null, null) makes an empty in-memory store; without it setKeyEntry throws
        // KeyStoreException because the store is not initialized.
        jks.load(null, null);
        jks.setKeyEntry("signer", signer.key(), TestPki.PASSWORD, new Certificate[] {signer.cert()});
        Path file = dir.resolve("store.jks");
        try (OutputStream out = Files.newOutputStream(file)) {
            jks.store(out, TestPki.PASSWORD);
        }

        // Reads the file just written, so the asserts below check what survived a store and load
        // round trip.
        KeyStoreToken token = KeyStoreToken.load("JKS", file, TestPki.PASSWORD, provider);
        List<TokenEntry> entries = token.listEntries();
        assertEquals(1, entries.size());
        assertEquals("signer", entries.get(0).getAlias());
        assertTrue(entries.get(0).isKeyEntry());
        assertEquals(signer.cert(), entries.get(0).getCertificate());
        assertNotNull(entries.get(0).getAlgorithm());

        // The candidates are [auth, ca], but only the CA issued the signer, so the chain is
        // [signer, ca] and the auth certificate is dropped.
        assertEquals(List.of(signer.cert(), pki.caCert),
                token.getCredential("signer", TestPki.PASSWORD, List.of(pki.auth.cert(), pki.caCert)).getCertificateChain());
        // The bundled pool is empty, so the chain stays the leaf.
        assertEquals(List.of(signer.cert()), token.getCredential("signer", TestPki.PASSWORD).getCertificateChain());

        // Adds the CA as a plain certificate entry and rewrites the key entry's chain so the saved
        // file carries both certificates.
        token.setCertificateEntry("ca", pki.caCert);
        token.updateCertificateChain("signer", TestPki.PASSWORD, List.of(signer.cert(), pki.caCert));
        // "ca" holds no private key, so asking it for a credential fails with KEYSTORE_ERROR
        // instead of returning a certificate-only credential.
        assertEquals(AdesErrorCode.KEYSTORE_ERROR,
                assertThrows(AdesException.class, () -> token.getCredential("ca", TestPki.PASSWORD)).getErrorCode());
        // Writes the in-memory changes back over the same file with the same password.
        token.save(file, TestPki.PASSWORD);

        KeyStoreToken reloaded = KeyStoreToken.load("JKS", file, TestPki.PASSWORD, provider);
        assertFalse(reloaded.listEntries().stream().filter(e -> e.getAlias().equals("ca")).findFirst().get().isKeyEntry());
        // With null candidates the chain still ends at the CA, because updateCertificateChain
        // stored it in the key entry itself.
        assertEquals(List.of(signer.cert(), pki.caCert),
                reloaded.getCredential("signer", TestPki.PASSWORD, null).getCertificateChain());
        // Deletes from the reloaded instance only; the count of 1 shows that the delete took
        // effect without saving.
        reloaded.deleteEntry("ca");
        assertEquals(1, reloaded.listEntries().size());

        // A wrong store password surfaces as KEYSTORE_ERROR rather than as a raw IOException.
        assertEquals(AdesErrorCode.KEYSTORE_ERROR, assertThrows(AdesException.class,
                () -> KeyStoreToken.load("JKS", file, "wrong".toCharArray(), provider)).getErrorCode());
    }

    @Test
    void bundledCaCertificatesOpen() throws Exception {
        // Path.of on the resource URI works only while the resource sits in a directory on the
        // classpath, not inside a jar.
        Path bundled = Path.of(KeyStoreToken.class.getResource("/cacerts.jks").toURI());
        // The bundled store opens with its password and holds no entries.
        assertTrue(KeyStoreToken.load("JKS", bundled, "knca".toCharArray(), provider).listEntries().isEmpty());
    }

    @Test
    void hardwareTokenInReader(@TempDir Path readers) throws Exception {
        // Each subdirectory of the readers folder acts as a reader; a file named after the token
        // type marks which kind it is.
        Path reader = Files.createDirectories(readers.resolve(READER));
        Files.writeString(reader.resolve("KAZTOKEN"), "0001");
        // Puts the signer key into the reader as a PKCS12 file under alias "sign".
        pki.signer.p12(reader.resolve("token.p12"), "sign");
        // A reader without a marker file, so listing by type must skip it.
        Files.createDirectories(readers.resolve("Empty reader"));
        // setProperty returns the previous value, which is restored in finally so other tests see
        // the JVM as before.
        String old = System.setProperty("kalkan.pcsc.dir", readers.toString());
        try {
            // Only the marked reader is listed; "Empty reader" has no KAZTOKEN file and no reader
            // has a KZIDCARD file.
            assertEquals(List.of(READER), KeyStoreToken.listTokenTerminals("KAZTOKEN"));
            assertTrue(KeyStoreToken.listTokenTerminals("KZIDCARD").isEmpty());

            // No reader name is given, so the single KAZTOKEN reader is used.
            KeyStoreToken token = KeyStoreToken.loadToken("KAZTOKEN", TestPki.PASSWORD, provider);
            assertEquals("sign", token.listEntries().get(0).getAlias());
            // Null password and null candidates still give [signer, ca], so this chain comes from
            // the token.
            SigningCredential credential = token.getCredential("sign", null, null);
            assertEquals(List.of(pki.signer.cert(), pki.caCert), credential.getCertificateChain());

            // A wrong PIN on a named reader maps to KEYSTORE_ERROR.
            assertEquals(AdesErrorCode.KEYSTORE_ERROR, assertThrows(AdesException.class,
                    () -> KeyStoreToken.loadToken("KAZTOKEN", READER, "000000".toCharArray(), provider)).getErrorCode());
            // No reader carries a KZIDCARD marker, so loading that type fails with KEYSTORE_ERROR.
            assertEquals(AdesErrorCode.KEYSTORE_ERROR, assertThrows(AdesException.class,
                    () -> KeyStoreToken.loadToken("KZIDCARD", TestPki.PASSWORD, provider)).getErrorCode());
        } finally {
            // Clears the property when it was unset before the test, since setProperty cannot take
            // a null value.
            if (old == null) {
                System.clearProperty("kalkan.pcsc.dir");
            } else {
                System.setProperty("kalkan.pcsc.dir", old);
            }
        }
    }
}
