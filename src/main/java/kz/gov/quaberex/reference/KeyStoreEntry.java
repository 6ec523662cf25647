package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

import lombok.Value;

/**
 * Immutable. The certificate is null for a key that has none installed yet, and the algorithm is
 * then the private key's, or "UNKNOWN".
 */
@Value
public class KeyStoreEntry {
    String alias;
    String algorithm;
    X509Certificate certificate;
}
