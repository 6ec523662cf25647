/*
 * Stand-in for the KALKAN provider's token key generation parameters: the card to make the key on,
 * its PIN, the key length and, for an ID card, the alias of the key slot to fill.
 */
package kz.gov.quaberex.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;

public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {
    private final Smartcard smartcard;
    private final String alias;
    private final char[] pin;
    private int keyLength = 2048;

    public AKAlgorithmParameterSpec(Smartcard smartcard, char[] pin) {
        this(smartcard, null, pin);
    }

    public AKAlgorithmParameterSpec(Smartcard smartcard, String alias, char[] pin) {
        this.smartcard = smartcard;
        this.alias = alias;
        this.pin = pin;
    }

    public Smartcard getSmartcard() {
        return smartcard;
    }

    /** The key slot's alias, or null for a new key. */
    public String getAlias() {
        return alias;
    }

    public char[] getPin() {
        return pin;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
