/*
 * Stand-in for the KALKAN JCE provider: the services of Bouncy Castle 1.46 under the name
 * "KALKAN", plus the file key stores PKCS12 and JKS (FileKeyStore), the token key stores of the
 * device stand-in, and the algorithms under the OIDs the project asks for. Making it sets the
 * system property javax.smartcardio.TerminalFactory.DefaultType to its software readers (see
 * SoftwareTerminalFactory), which TerminalFactory reads once: the provider must be registered
 * before javax.smartcardio.TerminalFactory is first used. It also registers Bouncy Castle under
 * the name "BC" (see below).
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.SoftwareTerminalFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {
    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, 1.0, "KALKAN security provider (stand-in over Bouncy Castle 1.46)");
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            if (!String.valueOf(e.getKey()).startsWith("Provider.")) {
                put(e.getKey(), e.getValue());
            }
        }
        put("CertPathBuilder.PKIX", PkixCertPathBuilder.class.getName());
        for (Storage storage : Storage.values()) {
            putService(new Service(this, "KeyStore", storage.getName(), (storage.isToken() ? TokenKeyStore.class : FileKeyStore.class).getName(), null, null) {
                public Object newInstance(Object parameter) {
                    return storage.isToken() ? new TokenKeyStore(storage) : new FileKeyStore(storage.getName());
                }
            });
        }
        // RSA keys on a token (AKAlgorithmParameterSpec), else Bouncy Castle's generator.
        put("KeyPairGenerator.RSA", TokenKeyPairGenerator.class.getName());
        put("TerminalFactory." + SoftwareTerminalFactory.TYPE, SoftwareTerminalFactory.class.getName());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", SoftwareTerminalFactory.TYPE);
        // Bouncy Castle 1.46 asks for the provider "BC" wherever it is given none (the PKIX path
        // builder, PKCS10CertificationRequest, ...), where the KALKAN library finds itself: the
        // stand-in registers Bouncy Castle under that name.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // KeyStoreUtil asks for a key pair generator by the signature algorithm's OID.
        put("Alg.Alias.KeyPairGenerator." + PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "RSA");
        put("Alg.Alias.KeyPairGenerator." + PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "RSA");
    }
}
