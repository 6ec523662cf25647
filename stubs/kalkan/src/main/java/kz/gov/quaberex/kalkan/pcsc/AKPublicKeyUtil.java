/* Stand-in for the KALKAN provider's token public key decoder: a key read from a card (X.509 SubjectPublicKeyInfo). */
package kz.gov.quaberex.kalkan.pcsc;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

public final class AKPublicKeyUtil {
    private AKPublicKeyUtil() {
    }

    public static PublicKey generatePublic(String algorithm, byte[] rawPublicKey) throws KalkanException {
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(rawPublicKey));
        } catch (GeneralSecurityException e) {
            throw (KalkanException) new KalkanException(PCSCCode.INVALID_PRIVKEY, "cannot read a " + algorithm + " public key").initCause(e);
        }
    }
}
