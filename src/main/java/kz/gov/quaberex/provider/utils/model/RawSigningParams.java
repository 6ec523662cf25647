package kz.gov.quaberex.provider.utils.model;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable raw-signing options that keep the interface's false defaults for revoked and expired.
 */
@Value
@Builder
public class RawSigningParams implements SigningParams {
	boolean decode;
	boolean outputCert;
}
