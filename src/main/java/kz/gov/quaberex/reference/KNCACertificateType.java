package kz.gov.quaberex.reference;

/**
 * The purpose of a KNCA certificate, read from its key usages.
 */
public enum KNCACertificateType {
    SIGNATURE,
    AUTHENTICATION
}
