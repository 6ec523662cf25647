/*
 * Stand-in for the KALKAN provider's Streams (1.46's Streams is final and moved aside): fromString
 * wraps a string, such as a card reader's name handed to a token KeyStore's load.
 */
package kz.gov.quaberex.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Streams {
    private Streams() {
    }

    public static InputStream fromString(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
