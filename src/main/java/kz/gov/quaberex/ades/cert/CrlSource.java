package kz.gov.quaberex.ades.cert;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import kz.gov.quaberex.ades.exception.AdesException;

/**
 * Looks up CRL revocation data for a certificate. Matching delta CRLs to base
 * CRLs is done by the caller.
 */
public interface CrlSource {

    /**
     * @return CRLs covering {@code certificate}
     */
    List<X509CRL> getCrls(X509Certificate certificate, X509Certificate issuer) throws AdesException;

    /**
     * @return delta CRLs covering {@code certificate}, or an empty list. Default
     *         returns an empty list
     */
    default List<X509CRL> getDeltaCrls(X509Certificate certificate, X509Certificate issuer) throws AdesException {
		// Sources without delta support inherit this, so callers build base-only tokens. getCrls
		// must not return null, because the caller iterates its result directly.
		return Collections.emptyList();
	}
}
