package rubix.exception;

/**
 * The unchecked exception of the whole server. Its code is a string constant (mostly a name of
 * RubixExceptionConstants) that the clients display; getMessage gives the code, so callers that
 * pass the message on (a redirect, a Flex fault) pass the code.
 */
public class RubixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	/** The message given beside the code, shown in toString; may be null. */
	private final String detail;

	public RubixException(String code) {
		this(code, null, null);
	}

	public RubixException(String code, Throwable cause) {
		this(code, null, cause);
	}

	public RubixException(String code, String message) {
		this(code, message, null);
	}

	public RubixException(String code, String message, Throwable cause) {
		super(code, cause);
		this.code = code;
		this.detail = message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": " + code + (detail == null ? "" : " (" + detail + ")");
	}
}
