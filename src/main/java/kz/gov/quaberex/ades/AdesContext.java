/*
 * Builds a context around one shared KALKAN provider instance and creates CAdES, XAdES and PAdES
 * signature services from it. The constructor is private, so initialize() is the only way to get a
 * context. Every service a context returns gets that same provider together with the caller's
 * certificate verifier. Each factory call constructs a new service object, and the one-argument
 * overloads pass a null TspSource.
 */
package kz.gov.quaberex.ades;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.service.CadesSignatureService;
import kz.gov.quaberex.ades.service.PadesSignatureService;
import kz.gov.quaberex.ades.service.XadesSignatureService;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

/**
 * Factory for the AdES services. Registers the KALKAN crypto provider if it is not yet installed and
 * hands out services bound to it.
 */
public final class AdesContext {

    private final Provider provider;

    private AdesContext(Provider provider) {
        this.provider = provider;
    }

    public static AdesContext initialize() {
        // Looking the provider up by name first lets a second initialize() reuse an already
        // registered instance instead of adding another one.
        Provider provider = Security.getProvider("KALKAN");
        if (provider == null) {
            provider = new KalkanProvider();
            // addProvider appends at the lowest preference position, so providers already
            // installed keep their priority for lookups that name no provider.
            Security.addProvider(provider);
        }
        return new AdesContext(provider);
    }

    public Provider getProvider() {
        return provider;
    }

    public String getProviderName() {
        return provider.getName();
    }

    public CadesSignatureService cadesService(CertificateVerifier certificateVerifier) {
        return cadesService(certificateVerifier, null);
    }

    public CadesSignatureService cadesService(CertificateVerifier certificateVerifier, TspSource tspSource) {
        return new CadesSignatureService(provider, certificateVerifier, tspSource);
    }

    public XadesSignatureService xadesService(CertificateVerifier certificateVerifier) {
        return xadesService(certificateVerifier, null);
    }

    public XadesSignatureService xadesService(CertificateVerifier certificateVerifier, TspSource tspSource) {
        return new XadesSignatureService(provider, certificateVerifier, tspSource);
    }

    public PadesSignatureService padesService(CertificateVerifier certificateVerifier) {
        return padesService(certificateVerifier, null);
    }

    public PadesSignatureService padesService(CertificateVerifier certificateVerifier, TspSource tspSource) {
        return new PadesSignatureService(provider, certificateVerifier, tspSource);
    }
}
