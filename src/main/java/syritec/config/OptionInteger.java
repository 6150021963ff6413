package syritec.config;

import syritec.error.Handler;
import syritec.xml.Element;

/**
 * Option with an integer data type, typed as text.
 */
public class OptionInteger extends OptionString {
	/**
	 * Constructor with simple copy.
	 * 
	 * @param option Simple copy source.
	 */
	public OptionInteger(OptionInteger option) {
		super(option);
	}

	/**
	 * Constructor with configuration file element source.
	 * 
	 * @param configElement Configuration file element source.
	 * @param handler Output handle
	 */
	public OptionInteger(Element configElement, Handler handler) {
		super(configElement, handler);
	}

	@Override
	public Type getType() {
		return Type.Integer;
	}

	/**
	 * @return the value, or null when none is given or the text is not a whole number.
	 */
	@Override
	public Integer getValue() {
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String isValid() {
		if (value != null && getValue() == null) {
			return "not a whole number";
		}
		return super.isValid();
	}
}
