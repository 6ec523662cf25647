/*
 * Stand-in for the KALKAN provider's RSA key pair generator: initialised with an
 * AKAlgorithmParameterSpec it makes the key on the card the spec names (see ReaderFolder), under
 * the spec's alias (an ID card's key slot) or else the key's hex key id, with a placeholder
 * certificate until the issued one is installed; otherwise it is Bouncy Castle's RSA generator.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.ReaderFolder;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

import org.bouncycastle.jce.provider.JDKKeyPairGenerator;

public class TokenKeyPairGenerator extends KeyPairGeneratorSpi {
    private final KeyPairGenerator rsa = new JDKKeyPairGenerator.RSA();
    private AKAlgorithmParameterSpec spec;

    public void initialize(int keysize, SecureRandom random) {
        rsa.initialize(keysize, random);
        spec = null;
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof AKAlgorithmParameterSpec) {
            spec = (AKAlgorithmParameterSpec) params;
            rsa.initialize(spec.getKeyLength(), random);
        } else {
            rsa.initialize(params, random);
            spec = null;
        }
    }

    public KeyPair generateKeyPair() {
        KeyPair pair = rsa.generateKeyPair();
        if (spec != null) {
            try {
                Smartcard smartcard = spec.getSmartcard();
                ReaderFolder card = ReaderFolder.card(smartcard.getStorageName(), smartcard.getTerminalName());
                KeyStore p12 = card.open(spec.getPin());
                String alias = spec.getAlias() != null ? spec.getAlias() : Hex.encodeStr(KALKANUtils.createKeyId(pair.getPublic()));
                p12.setKeyEntry(alias, pair.getPrivate(), spec.getPin(), new Certificate[] {FileKeyStore.placeholder(pair.getPrivate())});
                card.save(p12, spec.getPin());
            } catch (Exception e) {
                throw new ProviderException("cannot keep the key on the token", e);
            }
        }
        return pair;
    }
}
