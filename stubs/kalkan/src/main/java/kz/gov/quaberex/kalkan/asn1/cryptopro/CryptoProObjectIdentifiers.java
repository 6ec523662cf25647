/*
 * Stand-in for the KALKAN provider's CryptoPro identifiers: those of Bouncy Castle 1.46 plus the
 * one name the project uses that 1.46 lacks.
 */
package kz.gov.quaberex.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {
    /** GOST R 34.11-94 with GOST R 34.10-2001 (1.46's gostR3411_94_with_gostR3410_2001). */
    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = gostR3411_94_with_gostR3410_2001;
}
