/* Stand-in for the KALKAN provider's Hex: Bouncy Castle 1.46's Hex plus encodeStr. */
package kz.gov.quaberex.kalkan.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {
    public static String encodeStr(byte[] data) {
        return new String(encode(data), java.nio.charset.StandardCharsets.US_ASCII);
    }
}
