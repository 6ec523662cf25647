/*
 * Stand-in for the KALKAN provider's token: the card in one reader (see ReaderFolder), its public
 * part and, with the PIN it was opened with, its keys.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.ReaderFolder;

public class AKToken {
    private final ReaderFolder card;
    private final char[] pin;

    public AKToken(ReaderFolder card, char[] pin) {
        this.card = card;
        this.pin = pin;
    }

    public String getStorageName() {
        return card.getStorageName();
    }

    /** The card's serial number. */
    public String getTokenId() {
        return card.getSerial();
    }

    /** A value of the public part (IIN, LASTNAME, FIRSTNAME, MIDDLENAME), or null. */
    public String getPublicPartInfo(String name) {
        return card.getPublicPart(name);
    }

    /** The aliases of the card's keys, each mapped to the key's id on the card (here the same alias). */
    public Map<String, String> getAliases() throws KalkanException {
        try {
            KeyStore p12 = card.open(pin);
            Map<String, String> aliases = new LinkedHashMap<>();
            for (String alias : Collections.list(p12.aliases())) {
                if (p12.isKeyEntry(alias)) {
                    aliases.put(alias, alias);
                }
            }
            return aliases;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key (X.509 SubjectPublicKeyInfo) of the card's key with this id; INVALID_PRIVKEY when it is no key of this algorithm. */
    public byte[] getPublicKey(String algorithm, String keyId) throws KalkanException {
        try {
            Certificate cert = card.open(pin).getCertificate(keyId);
            if (cert == null || !cert.getPublicKey().getAlgorithm().equals(algorithm)) {
                throw new KalkanException(PCSCCode.INVALID_PRIVKEY, "no " + algorithm + " key " + keyId + " on the card");
            }
            return cert.getPublicKey().getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
