/*
 * Stand-in for the KALKAN provider's token exception: an error code with named details such as
 * "SW" (the card's status word) and "RetryCount" (PIN tries left).
 */
package kz.gov.quaberex.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

public class KalkanException extends Exception {
    private final PCSCCode errorCode;
    private final Map<String, Object> details = new HashMap<>();

    public KalkanException(PCSCCode errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public PCSCCode getErrorCode() {
        return errorCode;
    }

    public KalkanException set(String name, Object value) {
        details.put(name, value);
        return this;
    }

    public Object get(String name) {
        return details.get(name);
    }
}
