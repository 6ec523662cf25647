/* Stand-in for the KALKAN provider's XML security loader: initialises Apache Santuario. */
package kz.gov.quaberex.kalkan.xmldsig;

public final class KncaXS {
    private KncaXS() {
    }

    public static synchronized void loadXMLSecurity() {
        org.apache.xml.security.Init.init();
    }
}
