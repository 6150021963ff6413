package syritec.rdl;

/**
 * The value of a parameter: a literal, an integer, a boolean, a static identifier (a name in the
 * static tree) or a port.
 */
public class Value {
	/**
	 * The kinds of value; getTypeString gives the name.
	 */
	public enum Type {
		Literal, Integer, Boolean, StaticIdentifier, Port
	}

	private final Type type;
	private final Object value;

	public Value(String literal) {
		type = Type.Literal;
		value = literal;
	}

	public Value(int integer) {
		type = Type.Integer;
		value = integer;
	}

	public Value(boolean bool) {
		type = Type.Boolean;
		value = bool;
	}

	public Value(StaticIdentifier identifier) {
		type = Type.StaticIdentifier;
		value = identifier;
	}

	public Value(Port port) {
		type = Type.Port;
		value = port;
	}

	public Type getType() {
		return type;
	}

	public String getTypeString() {
		return type.toString();
	}

	/**
	 * Null unless this is a literal.
	 */
	public String getLiteral() {
		return (type == Type.Literal) ? (String) value : null;
	}

	/**
	 * An integer, or a literal that reads as one; null otherwise.
	 */
	public Integer getInteger() {
		if (type == Type.Integer) return (Integer) value;
		if (type != Type.Literal) return null;
		try {
			return Integer.valueOf(((String) value).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A boolean, or a literal reading "true" or "false" in any case; null otherwise.
	 */
	public Boolean getBool() {
		if (type == Type.Boolean) return (Boolean) value;
		if ((type == Type.Literal) && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) return Boolean.valueOf((String) value);
		return null;
	}

	public StaticIdentifier getStaticIdentifier() {
		return (type == Type.StaticIdentifier) ? (StaticIdentifier) value : null;
	}

	public Port getPort() {
		return (type == Type.Port) ? (Port) value : null;
	}

	public String getAsString() {
		return String.valueOf(value);
	}
}
