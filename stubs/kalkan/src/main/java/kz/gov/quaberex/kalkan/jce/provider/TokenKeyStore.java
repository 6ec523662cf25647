/*
 * Stand-in for the KALKAN provider's token key stores (KAZTOKEN, KZIDCARD, ETOKEN_72K, ETOKEN_5110,
 * JACARTA, AKEY): load reads the reader's name from its stream and opens the card in it with the
 * PIN (see ReaderFolder for the software cards); a wrong PIN fails with an IOException caused by
 * KalkanException WRONG_PIN. The keys are the card's, under the PIN, read anew each time; as on a
 * device, every change goes to the card at once; store(null, pin) writes the card back, under a
 * new PIN when one is given. Keys without a certificate yet, see FileKeyStore.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.ReaderFolder;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;

public class TokenKeyStore extends FileKeyStore {
    private final Storage storage;
    private ReaderFolder card;
    private char[] pin;

    public TokenKeyStore(Storage storage) {
        super("PKCS12");
        this.storage = storage;
    }

    /** The card's keys as they are now. */
    protected KeyStore keys() throws KeyStoreException {
        try {
            return card.open(pin);
        } catch (KalkanException | IOException e) {
            throw new KeyStoreException(e);
        }
    }

    /** The card's keys open with the PIN given to load; the password is not asked again. */
    protected char[] keyPassword() {
        return pin;
    }

    protected void changed(KeyStore p12) throws KeyStoreException {
        try {
            card.save(p12, pin);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Installs the certificate as the chain of the card's key with its public key (the alias is
     * not used); INAPPROPRIATE_CERT when no key matches.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        KeyStore p12 = keys();
        for (String keyAlias : Collections.list(p12.aliases())) {
            if (p12.isKeyEntry(keyAlias) && isKeyOf(p12, keyAlias, cert)) {
                super.engineSetCertificateEntry(keyAlias, cert);
                return;
            }
        }
        throw inappropriate();
    }

    /** Writes the card back (the stream is not used); a non-null password becomes the new PIN. */
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore p12 = keys();
            if (password != null) {
                pin = password.clone();
            }
            changed(p12);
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
