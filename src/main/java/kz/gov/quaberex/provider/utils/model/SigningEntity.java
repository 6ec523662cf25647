package kz.gov.quaberex.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.Value;

/**
 * Immutable. The chain starts with the signer's own certificate, followed by its issuers when the
 * chain was built.
 */
@Value
public class SigningEntity {
	PrivateKey key;
	List<X509Certificate> certificateChain;
}
