/*
 * Stand-in for the KALKAN provider's PKIX path builder: Bouncy Castle 1.46's, which also accepts
 * a critical extended key usage (as RFC 3161 sets on time-stamping certificates); whether the
 * usage fits is the caller's check.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;

/**
 * Builds with Bouncy Castle's own builder, but first clones any PKIXParameters and adds a forward
 * checker to the clone that marks extended key usage as handled, so the caller's parameters stay
 * as they were; other parameter types pass through unchanged.
 */
public class PkixCertPathBuilder extends PKIXCertPathBuilderSpi {
    private static final String EXTENDED_KEY_USAGE = X509Extensions.ExtendedKeyUsage.getId();

    public CertPathBuilderResult engineBuild(CertPathParameters params)
            throws CertPathBuilderException, InvalidAlgorithmParameterException {
        if (params instanceof PKIXParameters) {
            PKIXParameters withChecker = (PKIXParameters) params.clone();
            withChecker.addCertPathChecker(new PKIXCertPathChecker() {
                public void init(boolean forward) {
                }

                public boolean isForwardCheckingSupported() {
                    return true;
                }

                public Set<String> getSupportedExtensions() {
                    return Collections.singleton(EXTENDED_KEY_USAGE);
                }

                public void check(Certificate cert, Collection<String> unresolvedCritExts) {
                    unresolvedCritExts.remove(EXTENDED_KEY_USAGE);
                }
            });
            params = withChecker;
        }
        return super.engineBuild(params);
    }
}
