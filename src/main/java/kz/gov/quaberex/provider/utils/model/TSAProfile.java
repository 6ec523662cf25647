/*
 * Mutable Lombok @Data settings for a time-stamp request, whose field initialisers apply wherever
 * a caller sets nothing.
 */
package kz.gov.quaberex.provider.utils.model;

import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

import lombok.Data;

@Data
public class TSAProfile {
    /**
     * No trailing slash, so TSPUtil's GET branch inserts one before the encoded request.
     */
    private String tsaURL = "http://tsp.quaberex.gov.kz";
    private KNCAServiceRequestMethod requestMethod = KNCAServiceRequestMethod.GET;
    private KalkanHashAlgorithm hashAlgorithm = KalkanHashAlgorithm.HASH_SHA256;
    private TSAPolicy tsaPolicy = TSAPolicy.TSA_RSA;
}
