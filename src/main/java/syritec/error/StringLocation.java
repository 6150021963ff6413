package syritec.error;

/**
 * A location given by a plain description, such as the class that logs a message.
 */
public class StringLocation implements Location {
	private final String location;

	public StringLocation(String _location) {
		location = _location;
	}

	@Override
	public String toString() {
		return location;
	}
}
