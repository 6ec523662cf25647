package kz.gov.quaberex.ades.exception;

/**
 * Failure of an AdES operation, classified by an {@link AdesErrorCode}.
 */
public class AdesException extends Exception {

    private static final long serialVersionUID = 1L;

    private final AdesErrorCode errorCode;

    public AdesException(AdesErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public AdesException(AdesErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * The message is taken from the cause.
     */
    public AdesException(AdesErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public AdesErrorCode getErrorCode() {
        return errorCode;
    }
}
