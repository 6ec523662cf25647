package kz.gov.quaberex.provider.utils.model;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable, builder-made CMS options; its allowRevoked field overrides the interface default of
 * false.
 */
@Value
@Builder
public class CmsSigningParams implements SigningParams {
	boolean decode;
	boolean encapsulate;
	boolean digested;
	boolean allowRevoked;
	TSAProfile tsaProfile;
}
