/*
 * Stand-in for the KALKAN provider's token key stores (KAZTOKEN, KZIDCARD, ETOKEN_72K, ETOKEN_5110,
 * JACARTA, AKEY): load reads the reader's name from its stream and opens the card in it with the
 * PIN (see ReaderFolder for the software cards); a wrong PIN fails with an IOException caused by
 * KalkanException WRONG_PIN. As on a device, every change goes to the card at once; store(null,
 * pin) writes the card back, under a new PIN when one is given.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.ReaderFolder;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;

public class TokenKeyStore extends KeyStoreSpi {
    private final Storage storage;
    private ReaderFolder card;
    private char[] pin;

    public TokenKeyStore(Storage storage) {
        this.storage = storage;
    }

    /** The card's keys as they are now. */
    private KeyStore p12() {
        try {
            return card.open(pin);
        } catch (KalkanException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPlaceholder(Certificate cert) {
        return cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().equals(ReaderFolder.PLACEHOLDER);
    }

    /** The card's keys, to change and save. */
    private KeyStore openForChange() throws KeyStoreException {
        try {
            return card.open(pin);
        } catch (KalkanException | IOException e) {
            throw new KeyStoreException(e);
        }
    }

    private void save(KeyStore p12) throws KeyStoreException {
        try {
            card.save(p12, pin);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    /** The card's keys open with the PIN given to load; the password is not asked again. */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return p12().getKey(alias, pin);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for a key whose certificate is not installed yet. */
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            Certificate[] chain = p12().getCertificateChain(alias);
            return chain == null || isPlaceholder(chain[0]) ? null : chain;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for a key whose certificate is not installed yet. */
    public Certificate engineGetCertificate(String alias) {
        try {
            Certificate cert = p12().getCertificate(alias);
            return isPlaceholder(cert) ? null : cert;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Date engineGetCreationDate(String alias) {
        try {
            return p12().getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        KeyStore p12 = openForChange();
        p12.setKeyEntry(alias, key, pin, chain);
        save(p12);
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("a token takes no protected keys");
    }

    /**
     * Installs the certificate as the chain of the card's key with its public key (the alias is
     * not used); INAPPROPRIATE_CERT when no key matches.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        KeyStore p12 = openForChange();
        byte[] publicKey = cert.getPublicKey().getEncoded();
        for (String keyAlias : Collections.list(p12.aliases())) {
            if (p12.isKeyEntry(keyAlias) && Arrays.equals(p12.getCertificate(keyAlias).getPublicKey().getEncoded(), publicKey)) {
                try {
                    p12.setKeyEntry(keyAlias, p12.getKey(keyAlias, pin), pin, new Certificate[] {cert});
                } catch (GeneralSecurityException e) {
                    throw new KeyStoreException(e);
                }
                save(p12);
                return;
            }
        }
        throw new KeyStoreException("no key on the token matches the certificate",
                new KalkanException(PCSCCode.INAPPROPRIATE_CERT, "no key on the token matches the certificate"));
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        KeyStore p12 = openForChange();
        p12.deleteEntry(alias);
        save(p12);
    }

    public Enumeration<String> engineAliases() {
        try {
            return p12().aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineContainsAlias(String alias) {
        try {
            return p12().containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public int engineSize() {
        try {
            return p12().size();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsKeyEntry(String alias) {
        try {
            return p12().isKeyEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean engineIsCertificateEntry(String alias) {
        try {
            return p12().isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return p12().getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the card back (the stream is not used); a non-null password becomes the new PIN. */
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore p12 = openForChange();
            if (password != null) {
                pin = password.clone();
            }
            save(p12);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }

    /** Reads the reader's name from the stream and opens its card with the PIN. */
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        String reader = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        try {
            card = ReaderFolder.card(storage.getName(), reader);
            card.open(password);
            pin = password.clone();
            TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), reader, pin);
        } catch (KalkanException e) {
            throw new IOException(e);
        }
    }
}
