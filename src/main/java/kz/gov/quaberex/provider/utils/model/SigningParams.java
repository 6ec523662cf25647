/*
 * Shared signing options; both flags read false unless an implementation overrides the getter.
 */
package kz.gov.quaberex.provider.utils.model;

public interface SigningParams {

	default boolean isAllowRevoked() {
		return false;
	}

	default boolean isAllowExpired() {
		return false;
	}
}
