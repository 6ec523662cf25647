/*
 * Stand-in for the KALKAN provider's Storage list: the kinds of key store it opens. getName() is
 * the KeyStore type of the stand-in provider; the OIDs are the stand-in's own under 1.2.398.
 */
package kz.gov.quaberex.kalkan;

public enum Storage {
    PKCS12("PKCS12", "1.2.398.3.3.1.1.1", false),
    JKS("JKS", "1.2.398.3.3.1.1.2", false),
    KAZTOKEN("KAZTOKEN", "1.2.398.3.3.1.2.1", true),
    KZIDCARD("KZIDCARD", "1.2.398.3.3.1.2.2", true),
    ETOKEN_72K("ETOKEN_72K", "1.2.398.3.3.1.2.3", true),
    ETOKEN_5110("ETOKEN_5110", "1.2.398.3.3.1.2.4", true),
    JACARTA("JACARTA", "1.2.398.3.3.1.2.5", true),
    AKEY("AKEY", "1.2.398.3.3.1.2.6", true);

    private final String name;
    private final String oid;
    private final boolean token;

    Storage(String name, String oid, boolean token) {
        this.name = name;
        this.oid = oid;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getOid() {
        return oid;
    }

    public boolean isToken() {
        return token;
    }

    /** The storage with this OID, or null. */
    public static Storage getByOid(String oid) {
        for (Storage storage : values()) {
            if (storage.oid.equals(oid)) {
                return storage;
            }
        }
        return null;
    }
}
