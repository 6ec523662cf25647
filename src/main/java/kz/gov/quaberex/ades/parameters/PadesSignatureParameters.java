package kz.gov.quaberex.ades.parameters;

/**
 * PAdES parameters: the signature dictionary entries and the visible signature.
 */
public class PadesSignatureParameters extends AbstractSignatureParameters {

    private String reason;
    private String location;
    private String contactInfo;
    private String signerName;
    private int preferredSignatureSize;
    private byte[] visibleSignatureTemplate;
    private int visibleSignaturePage;

    public PadesSignatureParameters() {
        super(SignaturePackaging.ENVELOPED);
    }

    /** {@code /Reason}; {@code null} leaves it out. */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /** {@code /Location}; {@code null} leaves it out. */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /** {@code /ContactInfo}; {@code null} leaves it out. */
    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    /** {@code /Name}; {@code null} uses the signer certificate's subject. */
    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    /** Bytes reserved for {@code /Contents}; 0 or less keeps the PDFBox default. */
    public int getPreferredSignatureSize() {
        return preferredSignatureSize;
    }

    public void setPreferredSignatureSize(int preferredSignatureSize) {
        this.preferredSignatureSize = preferredSignatureSize;
    }

    /**
     * A PDF whose first page holds the signature widget (PDFBox visual signature template);
     * {@code null} makes the signature invisible.
     */
    public byte[] getVisibleSignatureTemplate() {
        return visibleSignatureTemplate;
    }

    public void setVisibleSignatureTemplate(byte[] visibleSignatureTemplate) {
        this.visibleSignatureTemplate = visibleSignatureTemplate;
    }

    /** Zero-based index of the page that shows the visible signature. */
    public int getVisibleSignaturePage() {
        return visibleSignaturePage;
    }

    public void setVisibleSignaturePage(int visibleSignaturePage) {
        this.visibleSignaturePage = visibleSignaturePage;
    }
}
