/*
 * Stand-in for the KALKAN provider's X509Name: Bouncy Castle 1.46's X509Name (moved aside) plus
 * the attribute G, which holds the patronymic in national certificates (GIVENNAME, 2.5.4.42).
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {
    public static final DERObjectIdentifier G = GIVENNAME;

    /** The attribute names of 1.46 and G. */
    private static final Hashtable LOOK_UP = new Hashtable(DefaultLookUp);

    static {
        LOOK_UP.put("g", G);
    }

    public X509Name(String dirName) {
        super(false, LOOK_UP, dirName);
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
