package kz.gov.quaberex.ades.parameters;

/**
 * CAdES parameters. The packaging is {@link SignaturePackaging#ENVELOPING} (content encapsulated)
 * unless set to {@link SignaturePackaging#DETACHED}.
 */
public class CadesSignatureParameters extends AbstractSignatureParameters {

    public CadesSignatureParameters() {
        super(SignaturePackaging.ENVELOPING);
    }
}
