/*
 * Stand-in for the KALKAN provider's X509Name: Bouncy Castle 1.46's X509Name (moved aside) plus
 * the attribute G, which holds the patronymic in national certificates (GIVENNAME, 2.5.4.42).
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {
    public static final DERObjectIdentifier G = GIVENNAME;

    public X509Name(String dirName) {
        super(dirName);
    }

    public X509Name(ASN1Sequence seq) {
        super(seq);
    }

    public static X509Name getInstance(Object obj) {
        if (obj instanceof X509Name) {
            return (X509Name) obj;
        }
        return new X509Name(ASN1Sequence.getInstance(obj instanceof org.bouncycastle.asn1.x509.X509Name
                ? ((org.bouncycastle.asn1.x509.X509Name) obj).toASN1Object() : obj));
    }
}
