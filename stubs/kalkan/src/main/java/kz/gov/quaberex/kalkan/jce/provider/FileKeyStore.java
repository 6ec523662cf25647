/*
 * Stand-in for the KALKAN provider's file key stores PKCS12 and JKS: Bouncy Castle 1.46's PKCS12
 * or the JDK's JKS, held in memory. As in KALKAN, keys are kept under the store's password: load
 * opens them with it, store writes them under the password it is given, getKey asks no other. A
 * key set before its certificate exists (the chain {null}) is kept with a self-signed placeholder
 * certificate whose subject is ReaderFolder.PLACEHOLDER, and has no certificate or chain until one
 * is installed: setCertificateEntry on the alias of a key installs the certificate as the key's
 * chain when its public key is the key's, else fails with a KeyStoreException caused by
 * KalkanException INAPPROPRIATE_CERT; on any other alias it is a trusted certificate entry.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.ReaderFolder;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public class FileKeyStore extends KeyStoreSpi {
    private static final char[] IN_MEMORY = "in memory".toCharArray();

    private final String type;
    private KeyStore keys;

    public FileKeyStore(String type) {
        this.type = type;
    }

    /** The keys as they are now, each under keyPassword(). */
    protected KeyStore keys() throws KeyStoreException {
        return keys;
    }

    protected char[] keyPassword() {
        return IN_MEMORY;
    }

    /** Called with the keys after each change. */
    protected void changed(KeyStore keys) throws KeyStoreException {
    }

    private interface Read<T> {
        T from(KeyStore keys) throws KeyStoreException;
    }

    private <T> T read(Read<T> read) {
        try {
            return read.from(keys());
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed certificate of the RSA key, kept with it until its certificate is installed. */
    static Certificate placeholder(PrivateKey key) throws GeneralSecurityException {
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
        X509V3CertificateGenerator placeholder = new X509V3CertificateGenerator();
        placeholder.setSerialNumber(BigInteger.ONE);
        placeholder.setIssuerDN(ReaderFolder.PLACEHOLDER);
        placeholder.setSubjectDN(ReaderFolder.PLACEHOLDER);
        placeholder.setNotBefore(new Date());
        placeholder.setNotAfter(new Date());
        placeholder.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())));
        placeholder.setSignatureAlgorithm("SHA256WithRSA");
        return placeholder.generate(key);
    }

    private static boolean isPlaceholder(Certificate cert) {
        return cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().equals(ReaderFolder.PLACEHOLDER);
    }

    /** Whether the certificate holds the public key of the key under the alias. */
    static boolean isKeyOf(KeyStore keys, String alias, Certificate cert) throws KeyStoreException {
        return Arrays.equals(keys.getCertificate(alias).getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
    }

    static KeyStoreException inappropriate() {
        return new KeyStoreException("no key matches the certificate",
                new KalkanException(PCSCCode.INAPPROPRIATE_CERT, "no key matches the certificate"));
    }

    private static void copy(KeyStore from, char[] fromPassword, KeyStore to, char[] toPassword) throws GeneralSecurityException {
        for (String alias : Collections.list(from.aliases())) {
            if (from.isKeyEntry(alias)) {
                to.setKeyEntry(alias, from.getKey(alias, fromPassword), toPassword, from.getCertificateChain(alias));
            } else {
                to.setCertificateEntry(alias, from.getCertificate(alias));
            }
        }
    }

    private KeyStore newStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(type, type.equals("JKS") ? "SUN" : "BC");
        store.load(null, null);
        return store;
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return keys().getKey(alias, keyPassword());
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for a key whose certificate is not installed yet. */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = read(keys -> keys.getCertificateChain(alias));
        return chain == null || isPlaceholder(chain[0]) ? null : chain;
    }

    /** Null for a key whose certificate is not installed yet. */
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = read(keys -> keys.getCertificate(alias));
        return isPlaceholder(cert) ? null : cert;
    }

    public Date engineGetCreationDate(String alias) {
        return read(keys -> keys.getCreationDate(alias));
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        KeyStore keys = keys();
        try {
            keys.setKeyEntry(alias, key, keyPassword(), chain[0] == null ? new Certificate[] {placeholder((PrivateKey) key)} : chain);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        changed(keys);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("protected keys are not taken");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        KeyStore keys = keys();
        if (!keys.isKeyEntry(alias)) {
            keys.setCertificateEntry(alias, cert);
        } else if (isKeyOf(keys, alias, cert)) {
            try {
                keys.setKeyEntry(alias, keys.getKey(alias, keyPassword()), keyPassword(), new Certificate[] {cert});
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException(e);
            }
        } else {
            throw inappropriate();
        }
        changed(keys);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        KeyStore keys = keys();
        keys.deleteEntry(alias);
        changed(keys);
    }

    public Enumeration<String> engineAliases() {
        return read(KeyStore::aliases);
    }

    public boolean engineContainsAlias(String alias) {
        return read(keys -> keys.containsAlias(alias));
    }

    public int engineSize() {
        return read(KeyStore::size);
    }

    public boolean engineIsKeyEntry(String alias) {
        return read(keys -> keys.isKeyEntry(alias));
    }

    public boolean engineIsCertificateEntry(String alias) {
        return read(keys -> keys.isCertificateEntry(alias));
    }

    public String engineGetCertificateAlias(Certificate cert) {
        return read(keys -> keys.getCertificateAlias(cert));
    }

    /** Writes the entries, the keys under the password. */
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore file = newStore();
            copy(keys, IN_MEMORY, file, password);
            file.store(stream, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Reads the entries, the keys under the password; a wrong password fails as the file's store tells it. */
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore file = newStore();
            file.load(stream, password);
            keys = newStore();
            copy(file, password, keys, IN_MEMORY);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
