package kz.gov.quaberex.ades.parameters;

/**
 * AdES baseline levels, in increasing order: each level contains the ones before it.
 */
public enum SignatureLevel {

    /** Basic signature. */
    B,

    /** B with a signature time-stamp. */
    T,

    /** T with the certificates and revocation data needed for validation. */
    LT,

    /** LT with an archive (or document) time-stamp. */
    LTA;

    /** {@code true} when this level contains {@code other}, e.g. {@code LT.isAtLeast(T)}. */
    public boolean isAtLeast(SignatureLevel other) {
        return compareTo(other) >= 0;
    }
}
