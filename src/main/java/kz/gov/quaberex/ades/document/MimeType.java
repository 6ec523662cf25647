package kz.gov.quaberex.ades.document;

/**
 * The kinds of document the AdES services produce.
 */
public enum MimeType {

    /** CMS SignedData ({@code application/pkcs7-signature}). */
    CMS,

    /** XML ({@code text/xml}). */
    XML,

    /** PDF ({@code application/pdf}). */
    PDF
}
