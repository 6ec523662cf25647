package kz.gov.quaberex.ades.parameters;

/**
 * How the signature and the signed content are put together.
 */
public enum SignaturePackaging {

    /** The signature sits inside the signed document (XAdES). */
    ENVELOPED,

    /** The signature contains the signed content. */
    ENVELOPING,

    /** The signature is kept apart from the signed content (CAdES). */
    DETACHED
}
