/*
 * Names the timestamp policies and keeps, for each one, the OID string from KNCAObjectIdentifiers
 * that getId returns; TSA_GOST_GT is marked deprecated but is still present.
 */
package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

public enum TSAPolicy {
    TSA_GOST(KNCAObjectIdentifiers.tsa_gost_policy.getId()),
    @Deprecated
    TSA_GOST_GT(KNCAObjectIdentifiers.tsa_gostgt_policy.getId()), //NOSONAR
    TSA_RSA(KNCAObjectIdentifiers.tsa_rsa_policy.getId()),
    TSA_GOST_2015(KNCAObjectIdentifiers.tsa_gost2015_policy.getId());

    private final String id;

    TSAPolicy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
