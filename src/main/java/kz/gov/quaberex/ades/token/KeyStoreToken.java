package kz.gov.quaberex.ades.token;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import kz.gov.quaberex.ades.algorithm.SignatureAlgorithm;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.pcsc.PCSCUtils;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.util.io.Streams;

/**
 * Credential plumbing: obtains a {@link KeyStore}, exposes its entries and assembles
 * signing credentials — a private key plus a resolved X.509 chain.
 *
 * <p>When the keystore holds no full chain for an entry, the chain is completed by an
 * issuer search over a pool of CA certificates (see {@link #readChain}).
 */
public final class KeyStoreToken {

    /** Bundled default pool of trusted CA certificates, a JKS resource on the classpath. */
    private static final String DEFAULT_CA_CERTS = "/cacerts.jks";

    private static final char[] DEFAULT_CA_CERTS_PASSWORD = "knca".toCharArray();

    /**
     * Caps the issuer search, so a completed chain holds at most 21 certificates (the leaf plus 20
     * issuers).
     */
    private static final int MAX_CHAIN_DEPTH = 20;

    /**
     * The first call to defaultCaCertificates fills this, and it is then shared by every token.
     * Volatile lets other threads see the fully built list.
     */
    private static volatile List<X509Certificate> defaultCaCertificates;

    private final KeyStore keyStore;

    private KeyStoreToken(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Loads a keystore from {@code file}.
     *
     * @param storeType keystore type
     * @param file      keystore file
     * @param password  keystore password
     * @param provider  provider name, or {@code null} for the default
     */
    public static KeyStoreToken load(String storeType, Path file, char[] password, String provider)
            throws AdesException {
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore ks = provider != null
                    ? KeyStore.getInstance(storeType, provider)
                    : KeyStore.getInstance(storeType);
            ks.load(in, password);
            return new KeyStoreToken(ks);
        } catch (GeneralSecurityException | IOException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, "Cannot load keystore " + file, e);
        }
    }

    /** Wraps an already-loaded keystore as a token source. */
    public static KeyStoreToken wrap(KeyStore keyStore) {
        return new KeyStoreToken(Objects.requireNonNull(keyStore, "keyStore"));
    }

    /**
     * Loads a hardware token's keystore.
     *
     * <p>The {@code terminal} string identifies the card reader to open, as produced by
     * {@link Smartcard#getTerminalName()}; it is passed to the keystore's {@code load} call as
     * the input stream argument (see {@link Streams#fromString}).
     *
     * @param storeType keystore type
     * @param terminal  card-reader identifier (see {@link Smartcard#getTerminalName()})
     * @param pin       token PIN
     * @param provider  provider name, or {@code null} for the default
     */
    public static KeyStoreToken loadToken(String storeType, String terminal, char[] pin, String provider)
            throws AdesException {
        try {
            KeyStore ks = provider != null ? KeyStore.getInstance(storeType, provider) : KeyStore.getInstance(storeType);
            // The keystore reads the reader name from this stream, not keystore bytes.
            ks.load(Streams.fromString(terminal), pin);
            return new KeyStoreToken(ks);
        } catch (GeneralSecurityException | IOException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                    "Cannot load token keystore " + storeType + " from terminal " + terminal, e);
        }
    }

    /** Convenience variant of {@link #loadToken(String, String, char[], String)}, opening the first found terminal. */
    public static KeyStoreToken loadToken(String storeType, char[] pin, String provider) throws AdesException {
        List<String> terminals = listTokenTerminals(storeType);
        if (terminals.isEmpty()) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                    "No connected terminal found for token type " + storeType);
        }
        // Which terminal counts as first follows the order PCSCUtils returns.
        return loadToken(storeType, terminals.get(0), pin, provider);
    }

    /**
     * Lists the terminal names of connected PC/SC tokens of the given storage type.
     * Pass one of the names to {@link #loadToken}.
     */
    public static List<String> listTokenTerminals(String storeType) throws AdesException {
        try {
            List<String> terminals = new ArrayList<>();
            for (Smartcard card : PCSCUtils.loadSlotListByStorage(storeType)) {
                terminals.add(card.getTerminalName());
            }
            return terminals;
        } catch (RuntimeException e) {
            // Runtime failures of the PC/SC helper are reported as keystore errors.
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                    "Cannot enumerate token terminals for " + storeType, e);
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /** Lists the entries of the keystore, noting whether each carries a private key. */
    public List<TokenEntry> listEntries() throws AdesException {
        try {
            List<TokenEntry> result = new ArrayList<>();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                // Entries with no certificate, or a non-X.509 one, are still listed, with a null
                // certificate and algorithm.
                X509Certificate x509 = (cert instanceof X509Certificate) ? (X509Certificate) cert : null;
                SignatureAlgorithm algorithm = null;
                if (x509 != null) {
                    try {
                        algorithm = SignatureAlgorithm.forCertificate(x509);
                    } catch (AdesException ignored) {
                        // Unknown key algorithm — the entry is listed without one.
                    }
                }
                result.add(new TokenEntry(alias, isKeyEntry(alias), x509, algorithm));
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, e);
        }
    }

    /**
     * Whether an entry carries a private key.
     *
     * <p>For keystores that do not implement {@code isKeyEntry()}, an entry is a key entry
     * when a certificate can be resolved for it.
     */
    private boolean isKeyEntry(String alias) throws KeyStoreException {
        try {
            return keyStore.isKeyEntry(alias);
        } catch (UnsupportedOperationException e) {
            // This fallback counts any entry with a certificate as a key entry, so plain
            // certificate entries are counted too.
            return keyStore.getCertificate(alias) != null;
        }
    }

    /**
     * Reads the end-entity certificate and returns the resolved X.509 chain.
     *
     * <p>The chain is first taken from the keystore; if that yields only the end-entity
     * certificate, it is completed by an issuer search over {@code chainCandidates}.
     */
    private List<X509Certificate> readChain(String alias, List<X509Certificate> chainCandidates)
            throws KeyStoreException {
        Certificate[] chain = null;
        try {
            chain = keyStore.getCertificateChain(alias);
        } catch (UnsupportedOperationException ignored) {
            // Keystore without a readable chain — resolved by the issuer search below.
        }
        // A chain longer than one is used exactly as the keystore returns it, with no issuer
        // search. Each element is cast to X509Certificate.
        if (chain != null && chain.length > 1) {
            List<X509Certificate> result = new ArrayList<>();
            for (Certificate c : chain) {
                result.add((X509Certificate) c);
            }
            return result;
        }
        X509Certificate leaf = null;
        if (chain != null && chain.length == 1) {
            leaf = (X509Certificate) chain[0];
        } else {
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                leaf = (X509Certificate) cert;
            }
        }
        // An empty list makes getCredential report "has no certificate".
        if (leaf == null) {
            return new ArrayList<>();
        }
        return completeChain(leaf, chainCandidates);
    }

    /** Extends a single certificate up to a root by searching issuers in the certificate pool. */
    private List<X509Certificate> completeChain(X509Certificate leaf, List<X509Certificate> candidates) {
        // Issuer signatures are checked with the keystore's own provider, so they can use
        // algorithms only that provider knows.
        String provider = keyStore.getProvider().getName();
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(leaf);
        X509Certificate current = leaf;
        for (int i = 0; i < MAX_CHAIN_DEPTH; i++) {
            // Self-signed is judged by matching names only. The root's own signature is not
            // checked.
            if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                break; // self-signed root reached
            }
            X509Certificate issuer = findIssuer(current, candidates, provider);
            // The contains check stops issuer loops, such as two cross-certified CAs naming each
            // other.
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    private X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates, String provider) {
        // With no pool, the chain stays just the leaf.
        if (candidates == null) {
            return null;
        }
        for (X509Certificate candidate : candidates) {
            // A name match alone is not enough. Among CAs with the same subject, the first whose
            // key verifies the signature wins.
            if (!candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            try {
                cert.verify(candidate.getPublicKey(), provider);
                return candidate;
            } catch (GeneralSecurityException ignored) {
                // Not this candidate; keep looking.
            }
        }
        return null;
    }

    /** Builds a credential from the entry {@code alias} with the default CA pool for chain resolution. */
    public SigningCredential getCredential(String alias, char[] keyPassword) throws AdesException {
        return getCredential(alias, keyPassword, defaultCaCertificates());
    }

    /**
     * Builds a credential from the entry {@code alias}.
     *
     * @param alias            entry alias
     * @param keyPassword      password of the private key
     * @param chainCandidates  pool of CA certificates for chain resolution (see {@link #readChain})
     */
    public SigningCredential getCredential(String alias, char[] keyPassword, List<X509Certificate> chainCandidates)
            throws AdesException {
        try {
            Key key = keyStore.getKey(alias, keyPassword);
            // A missing alias gives a null key and fails here as well.
            if (!(key instanceof PrivateKey)) {
                throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                        "Entry '" + alias + "' has no private key");
            }
            // The key is checked before the chain, so an entry without a private key never
            // triggers a chain lookup.
            List<X509Certificate> chain = readChain(alias, chainCandidates);
            if (chain.isEmpty()) {
                throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                        "Entry '" + alias + "' has no certificate");
            }
            return new SigningCredential((PrivateKey) key, chain);
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, "Cannot read entry '" + alias + "'", e);
        }
    }

    /**
     * The bundled default pool of trusted CA certificates ({@code cacerts.jks} on the classpath).
     *
     * <p>The classpath keystore is loaded explicitly with the type {@code "JKS"}. If the bundled
     * keystore cannot be read, the pool is empty.
     */
    public List<X509Certificate> defaultCaCertificates() {
        // Two threads may both load on the first call. Each builds its own list, and the last
        // write wins.
        List<X509Certificate> cached = defaultCaCertificates;
        if (cached != null) {
            return cached;
        }
        List<X509Certificate> loaded = new ArrayList<>();
        try (InputStream in = KeyStoreToken.class.getResourceAsStream(DEFAULT_CA_CERTS)) {
            // A missing resource leaves the pool empty, and that empty pool is cached like any
            // other.
            if (in != null) {
                // The pool is read with the provider of whichever token calls this first. Later
                // tokens reuse that result.
                KeyStore cacerts = KeyStore.getInstance("JKS", keyStore.getProvider().getName());
                cacerts.load(in, DEFAULT_CA_CERTS_PASSWORD);
                Enumeration<String> aliases = cacerts.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate cert = cacerts.getCertificate(aliases.nextElement());
                    if (cert instanceof X509Certificate) {
                        loaded.add((X509Certificate) cert);
                    }
                }
            }
            defaultCaCertificates = loaded;
        } catch (GeneralSecurityException | IOException e) {
            // The pool stays empty for this call and is not cached, so a later token, perhaps with
            // another provider, loads it again.
        }
        return loaded;
    }

    /** Stores a trusted certificate entry under {@code alias}. */
    public void setCertificateEntry(String alias, X509Certificate certificate) throws AdesException {
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, e);
        }
    }

    /** Re-stores the key entry {@code alias} with the given certificate chain. */
    public void updateCertificateChain(String alias, char[] keyPassword, List<X509Certificate> chain)
            throws AdesException {
        try {
            Key key = keyStore.getKey(alias, keyPassword);
            if (!(key instanceof PrivateKey)) {
                throw new AdesException(AdesErrorCode.KEYSTORE_ERROR,
                        "Entry '" + alias + "' has no private key");
            }
            // The key is stored again under the same password, with the chain in the order given.
            // Callers should put the end-entity certificate first.
            keyStore.setKeyEntry(alias, key, keyPassword, chain.toArray(new Certificate[0]));
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, e);
        }
    }

    public void deleteEntry(String alias) throws AdesException {
        try {
            keyStore.deleteEntry(alias);
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, e);
        }
    }

    /** Persists the keystore back to {@code file}. */
    public void save(Path file, char[] password) throws AdesException {
        // Opening the file truncates any existing content before store writes to it.
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, password);
        } catch (GeneralSecurityException | IOException e) {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, "Cannot store keystore " + file, e);
        }
    }
}
