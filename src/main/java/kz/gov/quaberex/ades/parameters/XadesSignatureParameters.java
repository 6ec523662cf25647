package kz.gov.quaberex.ades.parameters;

/**
 * XAdES parameters. The packaging is {@link SignaturePackaging#ENVELOPED} unless set to
 * {@link SignaturePackaging#ENVELOPING}.
 */
public class XadesSignatureParameters extends AbstractSignatureParameters {

    private String signedElementXPath;
    private String signatureParentXPath;

    public XadesSignatureParameters() {
        super(SignaturePackaging.ENVELOPED);
    }

    /**
     * XPath of the one element to sign (it must carry an {@code Id} attribute); {@code null} signs
     * the whole document. Used with enveloped packaging.
     */
    public String getSignedElementXPath() {
        return signedElementXPath;
    }

    public void setSignedElementXPath(String signedElementXPath) {
        this.signedElementXPath = signedElementXPath;
    }

    /**
     * XPath of the element that receives the signature when one element is signed; {@code null}
     * for the document element.
     */
    public String getSignatureParentXPath() {
        return signatureParentXPath;
    }

    public void setSignatureParentXPath(String signatureParentXPath) {
        this.signatureParentXPath = signatureParentXPath;
    }
}
