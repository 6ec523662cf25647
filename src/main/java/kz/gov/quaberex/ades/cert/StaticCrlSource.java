package kz.gov.quaberex.ades.cert;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serves a fixed, pre-loaded list of CRLs, selecting by issuer. Lookups are pure in-memory matches on the
 * certificate's issuer DN.
 */
public final class StaticCrlSource implements CrlSource
{
    private final List<X509CRL> crls;

    /**
     * @param crls
     *            the CRLs to serve (base and delta)
     */
    public StaticCrlSource(final Collection<X509CRL> crls)
    {
        // Copied, so later changes to the caller's collection are not seen.
        this.crls = new ArrayList<>(crls);
    }

    @Override
    public List<X509CRL> getCrls(final X509Certificate certificate, final X509Certificate issuer)
    {
        // Matching uses only the certificate's issuer DN. The issuer argument does not take part.
        return applicable(certificate, false);
    }

    @Override
    public List<X509CRL> getDeltaCrls(final X509Certificate certificate, final X509Certificate issuer)
    {
        return applicable(certificate, true);
    }

    private List<X509CRL> applicable(final X509Certificate certificate, final boolean delta)
    {
        final List<X509CRL> result = new ArrayList<>();
        for (final X509CRL crl : crls)
        {
            // A CRL is returned for base or delta lookups, never both. No match gives an empty
            // list.
            if (crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())
                    && CrlToken.isDeltaCrl(crl) == delta)
            {
                result.add(crl);
            }
        }
        return result;
    }
}
