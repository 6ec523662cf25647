/*
 * Stand-in for the KALKAN provider's national object identifiers. The values are the stand-in's
 * own, distinct OIDs under the national arc 1.2.398.
 */
package kz.gov.quaberex.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {
    String knca = "1.2.398.3";

    DERObjectIdentifier gost34311_95 = new DERObjectIdentifier(knca + ".10.1.3.1");
    DERObjectIdentifier gost3411_2015_256 = new DERObjectIdentifier(knca + ".10.1.3.2");
    DERObjectIdentifier gost3411_2015_512 = new DERObjectIdentifier(knca + ".10.1.3.3");

    DERObjectIdentifier gost34310_2004 = new DERObjectIdentifier(knca + ".10.1.1.1");
    DERObjectIdentifier gost3410_2015_256 = new DERObjectIdentifier(knca + ".10.1.1.2");
    DERObjectIdentifier gost3410_2015_512 = new DERObjectIdentifier(knca + ".10.1.1.3");

    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier(knca + ".10.1.2.1");
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_256 = new DERObjectIdentifier(knca + ".10.1.2.2");
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier(knca + ".10.1.2.3");

    /** Extension naming the key store a key was generated in (see KeyStoreInfo). */
    DERObjectIdentifier keystore_branch = new DERObjectIdentifier(knca + ".3.1");

    DERObjectIdentifier tsa_gost_policy = new DERObjectIdentifier(knca + ".3.2.1");
    DERObjectIdentifier tsa_gostgt_policy = new DERObjectIdentifier(knca + ".3.2.2");
    DERObjectIdentifier tsa_rsa_policy = new DERObjectIdentifier(knca + ".3.2.3");
    DERObjectIdentifier tsa_gost2015_policy = new DERObjectIdentifier(knca + ".3.2.4");
}
