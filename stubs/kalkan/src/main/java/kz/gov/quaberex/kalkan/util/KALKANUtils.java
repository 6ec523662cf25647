/* Stand-in for the KALKAN provider's utilities: the key identifier of a public key. */
package kz.gov.quaberex.kalkan.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class KALKANUtils {
    private KALKANUtils() {
    }

    /** SHA-1 of the public key bits (RFC 5280, 4.2.1.2, method 1). */
    public static byte[] createKeyId(PublicKey publicKey) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            return MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
