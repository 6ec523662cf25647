package kz.gov.quaberex.ades.tsp;

import kz.gov.quaberex.ades.algorithm.DigestAlgorithm;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;

/**
 * Obtains RFC 3161 time-stamp tokens, e.g. from a time-stamping authority. Supplied by the
 * caller of the AdES services for levels T, LT and LTA.
 */
public interface TspSource {

    /**
     * @return the digest algorithm the time-stamping authority prefers for message imprints, or
     *         {@code null} to let the service choose
     */
    DigestAlgorithm getPreferredDigestAlgorithm();

    /**
     * Obtain a time-stamp token over a message imprint.
     *
     * @param digestAlgorithm the algorithm that computed {@code imprint}
     * @param imprint         the digest to time-stamp
     * @return the time-stamp token
     * @throws AdesException when no token can be obtained
     */
    TimeStampToken getTimeStamp(DigestAlgorithm digestAlgorithm, byte[] imprint) throws AdesException;
}
