/*
 * Stand-in for the KALKAN provider's keystore_branch extension value:
 * KeyStoreInfo ::= SEQUENCE { storage OBJECT IDENTIFIER, container UTF8String OPTIONAL }
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class KeyStoreInfo extends ASN1Encodable {
    private final DERObjectIdentifier storage;
    private final String container;

    public KeyStoreInfo(String storageOid, String container) {
        this.storage = new DERObjectIdentifier(storageOid);
        this.container = container;
    }

    public static KeyStoreInfo getInstance(Object obj) {
        if (obj instanceof KeyStoreInfo) {
            return (KeyStoreInfo) obj;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        String container = seq.size() > 1 ? DERUTF8String.getInstance(seq.getObjectAt(1)).getString() : null;
        return new KeyStoreInfo(DERObjectIdentifier.getInstance(seq.getObjectAt(0)).getId(), container);
    }

    public DERObjectIdentifier getStorage() {
        return storage;
    }

    public String getContainer() {
        return container;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(storage);
        if (container != null) {
            v.add(new DERUTF8String(container));
        }
        return new DERSequence(v);
    }
}
