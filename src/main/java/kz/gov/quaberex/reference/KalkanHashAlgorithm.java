package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.nist.NISTObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.oiw.OIWObjectIdentifiers;

/**
 * Each constant holds the dotted OID of its digest, the name under which the provider's
 * MessageDigest is asked for and which OCSP and TSP requests carry.
 */
public enum KalkanHashAlgorithm {
    HASH_SHA1(OIWObjectIdentifiers.idSHA1.getId()),
    HASH_SHA256(NISTObjectIdentifiers.id_sha256.getId()),
    HASH_GOST34311_95(KNCAObjectIdentifiers.gost34311_95.getId()),
    HASH_GOST3411_2015_256(KNCAObjectIdentifiers.gost3411_2015_256.getId()),
    HASH_GOST3411_2015_512(KNCAObjectIdentifiers.gost3411_2015_512.getId());

    private final String id;

    KalkanHashAlgorithm(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
