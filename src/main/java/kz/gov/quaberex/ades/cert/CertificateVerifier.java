/*
 * Holds a fixed configuration, assembled through the nested Builder, for two certificate tasks:
 * building a PKIX path from a certificate up to one of the configured trusted roots, and fetching
 * a revocation token for a certificate. buildChain puts the target, the adjunct certificates and
 * any caller-supplied intermediates into a collection store. It then asks the named provider's
 * PKIX builder for a path, with revocation checking turned off. getRevocationToken asks the OCSP
 * source first and then falls back to CRLs; end-entity certificates reach the CRL path only when
 * the fallback flag is set.
 */
package kz.gov.quaberex.ades.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.x509.ExtendedPKIXBuilderParameters;
import kz.gov.quaberex.kalkan.x509.X509CertStoreSelector;

/**
 * Validates certificates: trust path building and revocation data
 * collection.
 */
public final class CertificateVerifier {

    private final TrustedCertificateSource trustedCertificateSource;
    private final List<X509Certificate> adjunctCertificates;
    private final CrlSource crlSource;
    private final OcspSource ocspSource;
    private final boolean revocationEnabled;
    private final boolean endEntityCrlFallback;
    private final String providerName;
    private final CertificateConstraints certificateConstraints;

    private CertificateVerifier(Builder builder) {
        this.trustedCertificateSource = builder.trustedCertificateSource;
        // Copied into a new list and wrapped, so later changes to the builder's list, or to the
        // collection the caller passed in, do not reach a built verifier.
        this.adjunctCertificates = Collections.unmodifiableList(new ArrayList<>(builder.adjunctCertificates));
        this.crlSource = builder.crlSource;
        this.ocspSource = builder.ocspSource;
        this.revocationEnabled = builder.revocationEnabled;
        this.endEntityCrlFallback = builder.endEntityCrlFallback;
        this.providerName = builder.providerName;
        this.certificateConstraints = builder.certificateConstraints;
    }

    /**
     * The provider name is fixed here and cannot be changed on the builder. It is used for the
     * cert store, the PKIX path builder and CRL signature checks.
     */
    public static Builder builder(String providerName) {
        return new Builder(providerName);
    }

    // Accessors

    /**
     * Returns {@code true} when a non-empty trust source is configured; trust-chain
     * builds require it.
     *
     * @return {@code true} when a non-empty trust source is configured
     */
    public boolean hasTrustAnchors() {
        return trustedCertificateSource != null && !trustedCertificateSource.isEmpty();
    }

    /**
     * Returns {@code true} when certificate-revocation checks are enabled.
     *
     * @return {@code true} when revocation checks are enabled
     */
    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    /**
     * Returns {@code true} when at least one revocation source (CRL or OCSP) is
     * configured, so callers can skip revocation lookups when there are none.
     *
     * @return {@code true} when a CRL or OCSP source is configured
     */
    public boolean hasRevocationSources() {
        return crlSource != null || ocspSource != null;
    }

    public String getProviderName() {
        return providerName;
    }

    public CertificateConstraints getCertificateConstraints() {
        return certificateConstraints;
    }

	/**
	 * Builds a path from end to a trusted root and returns it end first, with the anchor's
	 * certificate appended when the path omits it. A null validationDate leaves the parameters'
	 * date unset. CHAIN_BUILD_FAILED is thrown when no anchors are configured, when no path
	 * exists, or on any other security error.
	 */
	public List<X509Certificate> buildChain(X509Certificate end, Collection<X509Certificate> potentialIntermediates, Date validationDate)
			throws AdesException {
		if (!hasTrustAnchors()) {
			throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED, "No trust anchors configured");
		}
		try {
			// Each trusted root becomes an anchor with no name constraints, which is what the null
			// second argument means.
			Set<TrustAnchor> trust = new HashSet<TrustAnchor>();
			for (X509Certificate root : trustedCertificateSource.getCertificates()) {
				trust.add(new TrustAnchor(root, null));
			}

			X509CertStoreSelector target = new X509CertStoreSelector();
			target.setCertificate(end);

			ExtendedPKIXBuilderParameters params = new ExtendedPKIXBuilderParameters(trust, target);
			// Revocation is not checked while building; revocation data is gathered separately
			// through getRevocationToken.
			params.setRevocationEnabled(false);
			if (validationDate != null) {
				params.setDate(validationDate);
			}

			List<Object> pool = new ArrayList<Object>();
			// The selector only describes the target, so end must also be in the store for the
			// builder to find it.
			pool.add(end);
			pool.addAll(adjunctCertificates);
			if (potentialIntermediates != null) {
				pool.addAll(potentialIntermediates);
			}
			params.addCertStore(
					CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool), providerName));

			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", providerName);
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);

			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			for (Certificate c : result.getCertPath().getCertificates()) {
				chain.add((X509Certificate) c);
			}
			// A PKIX cert path leaves out the trust anchor, so the anchor's certificate is
			// appended to give a full chain, and the equality check avoids adding it twice. For
			// example, a path [end, intermediate] with anchor root yields [end, intermediate,
			// root].
			X509Certificate anchor = result.getTrustAnchor().getTrustedCert();
			if (anchor != null && (chain.isEmpty() || !chain.get(chain.size() - 1).equals(anchor))) {
				chain.add(anchor);
			}
			return Collections.unmodifiableList(chain);
		} catch (CertPathBuilderException e) {
			// The subject of end is put in the message so that a failed build names the
			// certificate concerned.
			throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED,
					"No path to a trust anchor for " + end.getSubjectX500Principal() + ": " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED, e);
		}
	}

	/**
	 * Collect a validation-data revocation token for {@code subject} issued by
	 * {@code issuer}, at {@code validationDate}. No revocation check is performed.
	 * OCSP is tried first; a base CRL with an optional matching delta CRL is the
	 * fallback.
	 */
	public RevocationToken getRevocationToken(X509Certificate subject, X509Certificate issuer, Date validationDate)
			throws AdesException {
		// Null is returned both when revocation is disabled and when nothing usable is found, so
		// callers cannot tell these apart from the result.
		if (!revocationEnabled) {
			return null;
		}
		// getBasicConstraints returns -1 for a non-CA certificate and a path length of 0 or more
		// for a CA, so this flag is true only for CA certificates.
		boolean ca = subject.getBasicConstraints() >= 0;

		if (ocspSource != null) {
			try {
				OcspToken token = ocspSource.getOcspToken(subject, issuer);
				// An OCSP token is accepted only when it holds a response for the subject's serial
				// number and passes coversTime for validationDate.
				if (token != null && token.isApplicableTo(subject) && token.coversTime(validationDate)) {
					return token;
				}
			} catch (AdesException ignore) {
				// falls through to the CRL source
			}
		}

		// CA certificates always consult the CRL source, and end entities only when
		// endEntityCrlFallback is set. An AdesException thrown by the CRL source propagates,
		// whereas one from OCSP is swallowed.
		if (crlSource != null && (ca || endEntityCrlFallback)) {
			// Delta CRLs are fetched once and matched against each base CRL. The first base whose
			// token applies to the subject, covers the date and is signed by the issuer's key,
			// together with its delta, is returned.
			List<X509CRL> deltaCrls = crlSource.getDeltaCrls(subject, issuer);
			List<X509CRL> baseCrls = crlSource.getCrls(subject, issuer);
			for (X509CRL base : baseCrls) {
				X509CRL delta = CrlToken.matchDelta(base, deltaCrls);
				CrlToken token = delta != null ? new CrlToken(base, delta) : new CrlToken(base);
				if (token.isApplicableTo(subject) && token.coversTime(validationDate)
						&& token.verifySignature(issuer.getPublicKey(), providerName)) {
					return token;
				}
			}
		}
		return null;
	}

    /**
     * Builder for {@link CertificateVerifier}.
     */
    public static final class Builder {

        private final String providerName;
        private TrustedCertificateSource trustedCertificateSource;
        private List<X509Certificate> adjunctCertificates = new ArrayList<X509Certificate>();
        private CrlSource crlSource;
        private OcspSource ocspSource;
        /**
         * Defaults are revocation enabled, no CRL fallback for end entities, constraints from
         * CertificateConstraints.knca(), and no trust source, so buildChain fails until a trust
         * source is set.
         */
        private boolean revocationEnabled = true;
        private boolean endEntityCrlFallback = false;
        private CertificateConstraints certificateConstraints = CertificateConstraints.knca();

        private Builder(String providerName) {
            this.providerName = providerName;
        }

        public Builder trustedCertificateSource(TrustedCertificateSource trustedCertificateSource) {
            this.trustedCertificateSource = trustedCertificateSource;
            return this;
        }

        /**
         * The collection is copied here, and passing null throws NullPointerException from the
         * ArrayList constructor.
         */
        public Builder adjunctCertificates(Collection<X509Certificate> adjunctCertificates) {
            this.adjunctCertificates = new ArrayList<X509Certificate>(adjunctCertificates);
            return this;
        }

        public Builder crlSource(CrlSource crlSource) {
            this.crlSource = crlSource;
            return this;
        }

        public Builder ocspSource(OcspSource ocspSource) {
            this.ocspSource = ocspSource;
            return this;
        }

        public Builder revocationEnabled(boolean revocationEnabled) {
            this.revocationEnabled = revocationEnabled;
            return this;
        }

        /**
         * When {@code true}, an end-entity certificate may fall back to a CRL when
         * OCSP yields no usable token (default {@code false}: only CA certificates
         * use the CRL source).
         */
        public Builder endEntityCrlFallback(boolean endEntityCrlFallback) {
            this.endEntityCrlFallback = endEntityCrlFallback;
            return this;
        }

        public Builder certificateConstraints(CertificateConstraints certificateConstraints) {
            this.certificateConstraints = certificateConstraints;
            return this;
        }

        /**
         * build may be called more than once, and each verifier takes its own copy of the adjunct
         * list.
         */
        public CertificateVerifier build() {
            return new CertificateVerifier(this);
        }

    }

}
