package kz.gov.quaberex.provider.exception;

import lombok.Getter;

/**
 * A failure of the provider utilities, told apart by its code. Without a message the code's name
 * is the message.
 */
@Getter
public class ProviderUtilException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ProviderUtilExceptionCode code;
	/**
	 * Password attempts left on the storage, -1 when unknown or not told.
	 */
	private final int retryCount;

	public ProviderUtilException(ProviderUtilExceptionCode code) {
		this(code, -1, null, null);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
		this(code, -1, message, null);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
		this(code, -1, null, cause);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause) {
		this(code, -1, message, cause);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, int retryCount, String message, Throwable cause) {
		super(message == null ? code.name() : message, cause);
		this.code = code;
		this.retryCount = retryCount;
	}
}
