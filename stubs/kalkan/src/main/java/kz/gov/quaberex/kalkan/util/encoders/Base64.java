/* Stand-in for the KALKAN provider's Base64: Bouncy Castle 1.46's Base64 plus encodeStr. */
package kz.gov.quaberex.kalkan.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
    public static String encodeStr(byte[] data) {
        return new String(encode(data), java.nio.charset.StandardCharsets.US_ASCII);
    }
}
