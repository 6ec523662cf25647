/*
 * Builds and validates a certification path for one target certificate against a set of CA
 * certificates, using the KALKAN provider's PKIX builder. The instance form is set up fluently
 * with a date, OCSP, extra checkers, CRLs and tolerance for an expired target. validate then
 * follows issuer names through a subject-keyed map to assemble the chain and uses the topmost
 * certificate found as the single trust anchor. It puts the chain and any CRLs in a collection
 * cert store and runs the builder. The deprecated static validate overloads repeat the chain walk
 * without instance state, but treat null and empty CRL lists differently.
 */
package kz.gov.quaberex.provider.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.quaberex.kalkan.x509.ExtendedPKIXBuilderParameters;
import kz.gov.quaberex.kalkan.x509.X509CertStoreSelector;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

/**
 * The with... methods and allowExpired return this and only record settings; nothing is checked
 * until validate, which rebuilds the chain on each call.
 */
public class PKIXUtil {

    /**
     * Keyed by subject name so an issuer can be found from a certificate's issuer name; if two CA
     * certificates share a subject, the later one in caCertList wins.
     */
    private Map<X500Principal, X509Certificate> caCertsMap = new HashMap<X500Principal, X509Certificate>();
    /**
     * Stays null unless withOCSP is called.
     */
    private KNCAOCSPChecker ocspChecker;
    private X509Certificate targetCert;
    private Collection<X509Certificate> caCertList;
    private List<PKIXCertPathChecker> checkerList;
    /**
     * Set by validate as soon as the chain walk finishes and before the path builder runs, so it
     * is filled even when building later fails.
     */
    private List<X509Certificate> certificateChain = new ArrayList<>();
    /**
     * Null means revocation checking is switched off, and an empty list is rejected by validate.
     */
    private Collection<X509CRL> crlList;
    /**
     * When set, it overrides both the current time and the date chosen by allowExpired.
     */
    private Date checkDate;
    private boolean allowExpired = false;

    /**
     * A null caCertList becomes an empty list, which validate rejects with NO_CACERT_LIST. The map
     * is built only here, so later additions to the passed collection do not reach it.
     */
    public PKIXUtil(X509Certificate targetCert, Collection<X509Certificate> caCertList) {
        this.targetCert = targetCert;
        this.caCertList = caCertList == null ? new ArrayList<>() : caCertList;
        for (X509Certificate cert : this.caCertList) {
            caCertsMap.put(cert.getSubjectX500Principal(), cert);
        }
    }

    public PKIXUtil withDate(Date checkDate) {
        this.checkDate = checkDate;
        return this;
    }

    /**
     * The checker receives the same subject-keyed map that validate uses for its chain walk.
     */
    public PKIXUtil withOCSP() {
        ocspChecker = new KNCAOCSPChecker(caCertsMap);
        return this;
    }

    /**
     * In validate this list replaces the builder's checker list, and the OCSP checker is added
     * after it.
     */
    public PKIXUtil withExtraCheckers(List<PKIXCertPathChecker> checkerList) {
        this.checkerList = checkerList;
        return this;
    }

    /**
     * Passing null still turns revocation checking on but with an empty list, so validate then
     * fails with NO_CRL_LIST; not calling this at all disables revocation.
     */
    public PKIXUtil withCRL(Collection<X509CRL> crlList) {
        this.crlList = crlList == null ? new ArrayList<>() : crlList;
        return this;
    }

    /**
     * This only takes effect if the target has already expired when validate runs, and withDate
     * still overrides it.
     */
    public PKIXUtil allowExpired() {
        allowExpired = true;
        return this;
    }

    public CertPathBuilderResult validate() throws ProviderUtilException {
        if (caCertList.size() == 0) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CACERT_LIST);
        }

        // The list is typed as X509Extension, the interface shared by X509Certificate and X509CRL,
        // so CRLs can later be appended to the same collection for the cert store.
        LinkedList<X509Extension> chainList = new LinkedList<X509Extension>();
        chainList.add(targetCert);

        X509Certificate trustedCert = caCertsMap.get(targetCert.getIssuerX500Principal());

        if (trustedCert == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }

        chainList.add(trustedCert);

        // walk up the issuers until a self-signed or unknown issuer is reached
        for (int i = 0; i < caCertsMap.size(); i++) {
            X509Certificate cert = (X509Certificate) chainList.peekLast();
            if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                break;
            }
            X509Certificate topTrustedCert = caCertsMap.get(cert.getIssuerX500Principal());
            if (topTrustedCert == null) {
                break;
            }
            chainList.add(topTrustedCert);
        }

        // This snapshot is in target-first order, taken before the reverse and before any CRLs are
        // appended.
        this.certificateChain = chainList.stream().map(c -> (X509Certificate) c).collect(Collectors.toList());

        // After reversing, the first element is the topmost certificate found, and it becomes the
        // only trust anchor even when it is not self-signed, for example when the walk stopped at
        // an unknown issuer.
        Collections.reverse(chainList);
        Set<TrustAnchor> trustedAnchors = new HashSet<>();
        trustedAnchors.add(new TrustAnchor((X509Certificate) chainList.getFirst(), null));

        X509CertStoreSelector selector = new X509CertStoreSelector();
        // The selector fixes the exact target certificate as the end of the path to be built.
        selector.setCertificate(targetCert);

        ExtendedPKIXBuilderParameters builderParams;
        try {
            builderParams = new ExtendedPKIXBuilderParameters(trustedAnchors, selector);
        } catch (InvalidAlgorithmParameterException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, e);
        }

        builderParams.setSigProvider("KALKAN");
        builderParams.setUseDeltasEnabled(true);

        // This moves the validity date to the target's notAfter instant, when the target is still
        // within its validity period, so its expiry alone does not fail the path.
        if (allowExpired && targetCert.getNotAfter().before(new Date())) {
            builderParams.setDate(targetCert.getNotAfter());
        }

        // This runs after the expired-date step, so an explicit date always wins.
        if (checkDate != null) {
            builderParams.setDate(checkDate);
        }

        if (crlList != null) {
            if (crlList.size() == 0) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CRL_LIST);
            }

            // Each CRL must still be current at the check date; a CRL whose nextUpdate lies before
            // that date is refused instead of being handed to the builder.
            Date validDate = (checkDate == null ? new Date() : checkDate);

            for (X509CRL crl : crlList) {
                if (validDate.after(crl.getNextUpdate())) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.OUTDATED_CRL);
                }
            }

            // The CRLs are appended before the store is created below, so the builder sees them
            // alongside the chain certificates.
            chainList.addAll(crlList);
        } else {
            // Without CRLs the builder's revocation check would have no data to use, so it is
            // switched off.
            builderParams.setRevocationEnabled(false);
        }

        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);
        CertStore certStore;

        try {
            certStore = CertStore.getInstance("Collection", certStoreParams, "KALKAN");
            builderParams.addCertStore(certStore);
            // setCertPathCheckers replaces the whole checker list, so it must run before the OCSP
            // checker is added, or that checker would be dropped.
            builderParams.setCertPathCheckers(checkerList);
            builderParams.addCertPathChecker(ocspChecker);

            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "KALKAN");
            return certPathBuilder.build(builderParams);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, e);
        } catch (CertPathBuilderException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE, e);
        }
    }

    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList, boolean useOCSP) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        return validate(targetCert, caCertList, new ArrayList<>(), null, useOCSP);
    }

    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList, Collection<X509CRL> crlList, boolean useOCSP) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        return validate(targetCert, caCertList, crlList, null, useOCSP);
    }

    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList, Collection<X509CRL> crlList, Date checkDate, boolean useOCSP) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        if (caCertList == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CACERT_LIST);
        }

        Map<X500Principal, X509Certificate> caCertsMap = new HashMap<X500Principal, X509Certificate>();
        LinkedList<X509Extension> chainList = new LinkedList<X509Extension>();
        chainList.add(targetCert);

        for (X509Certificate cert : caCertList) {
            caCertsMap.put(cert.getSubjectX500Principal(), cert);
        }

        X509Certificate trustedCert = caCertsMap.get(targetCert.getIssuerX500Principal());

        if (trustedCert == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }

        chainList.add(trustedCert);

        // walk up the issuers until a self-signed or unknown issuer is reached
        for (int i = 0; i < caCertsMap.size(); i++) {
            X509Certificate cert = (X509Certificate) chainList.peekLast();
            if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                break;
            }
            X509Certificate topTrustedCert = caCertsMap.get(cert.getIssuerX500Principal());
            if (topTrustedCert == null) {
                break;
            }
            chainList.add(topTrustedCert);
        }

        Collections.reverse(chainList);
        Set<TrustAnchor> trustedAnchors = new HashSet<>();
        trustedAnchors.add(new TrustAnchor((X509Certificate) chainList.getFirst(), null));

        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);
        CertStore certStore = CertStore.getInstance("Collection", certStoreParams, "KALKAN");

        X509CertStoreSelector selector = new X509CertStoreSelector();
        selector.setCertificate(targetCert);

        CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "KALKAN");

        ExtendedPKIXBuilderParameters builderParams = new ExtendedPKIXBuilderParameters(trustedAnchors, selector);

        builderParams.setSigProvider("KALKAN");
        builderParams.addCertStore(certStore);
        builderParams.setUseDeltasEnabled(true);
        // Under PKIX rules, a null date means the current time is used.
        builderParams.setDate(checkDate);

        if (useOCSP) {
            KNCAOCSPChecker checker = new KNCAOCSPChecker(caCertsMap);
            builderParams.addCertPathChecker(checker);
        }

        // This check runs only after the store, the builder and the optional OCSP checker have
        // been set up.
        if (crlList == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CRL_LIST);
        }

        if (crlList.size() != 0) {
            Date validDate = (checkDate == null ? new Date() : checkDate);

            for (X509CRL crl : crlList) {
                if (validDate.after(crl.getNextUpdate())) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.OUTDATED_CRL);
                }
            }

            // the cert store holds chainList by reference, so the CRLs become visible to the builder
            chainList.addAll(crlList);
        } else {
            builderParams.setRevocationEnabled(false);
        }

        return certPathBuilder.build(builderParams);
    }

    /**
     * Returns a read-only view in target-first order, which is empty before validate has run.
     */
    public List<X509Certificate> getCertificateChain() {
        return Collections.unmodifiableList(this.certificateChain);
    }
}
