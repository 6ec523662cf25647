package kz.gov.quaberex.ades.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

/**
 * Serves a pre-loaded, in-memory set of trusted certificates.
 *
 * <p>No I/O or network is performed beyond construction.</p>
 */
public final class StaticTrustedCertificateSource implements TrustedCertificateSource
{
    private final Set<X509Certificate> certificates;

    /**
     * @param certificates
     *            the certificates forming the trusted list
     */
    public StaticTrustedCertificateSource(final Collection<X509Certificate> certificates)
    {
        // Duplicates by equals are dropped and insertion order is kept. The unmodifiable view over
        // a private copy means neither callers nor the caller's collection can change the set.
        this.certificates = Collections.unmodifiableSet(new LinkedHashSet<>(certificates));
    }

    /**
     * Builds a trusted source from every certificate in an already-loaded {@link KeyStore}.
     *
     * <p>Entries without a certificate are skipped; for key entries only the certificate at the head of the entry's
     * chain is taken.</p>
     *
     * @param keyStore
     *            a loaded keystore
     *
     * @return the trusted source
     *
     * @throws AdesException
     *             when the keystore cannot be enumerated
     */
    public static StaticTrustedCertificateSource fromKeyStore(final KeyStore keyStore) throws AdesException
    {
        try
        {
            final Set<X509Certificate> certs = new LinkedHashSet<>();
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                // For a key entry this is the first certificate of its chain. Entries with no
                // certificate give null and are skipped.
                final Certificate cert = keyStore.getCertificate(aliases.nextElement());
                // Non-X.509 certificates are left out silently.
                if (cert instanceof X509Certificate)
                {
                    certs.add((X509Certificate)cert);
                }
            }
            // Aliases that resolve to the same certificate collapse to one entry.
            return new StaticTrustedCertificateSource(certs);
        }
        catch (final KeyStoreException e)
        {
            throw new AdesException(AdesErrorCode.KEYSTORE_ERROR, e);
        }
    }

    @Override
    public Set<X509Certificate> getCertificates()
    {
        return certificates;
    }
}
