package util.cache;

/**
 * Thrown when an id or a name has no entry in a map of names and ids.
 */
public class DataNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataNotFoundException(String message) {
		super(message);
	}
}
