package syritec.config;

import javax.swing.JComponent;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Locatable;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.xml.CData;
import syritec.xml.Element;

/**
 * Abstract superclass for all user selectable option types: String, Path, Plugin, Boolean, and Integer.
 */
public abstract class Option implements Locatable, Location {
	/**
	 * Possible types of the option.
	 */
	public enum Type {
		String,
		Path,
		Plugin,
		Boolean,
		Integer;
	}

	/**
	 * If the option is hidden from the GUI user interface.
	 */
	public final boolean hidden;
	/**
	 * If the option is not required by the program.
	 */
	public final boolean optional;
	/**
	 * The option subtype.
	 */
	public final String subtype;
	/**
	 * The location in the configuration file.
	 */
	public Location location;
	/**
	 * Unique identifier name of the option.
	 */
	public final String name;
	/**
	 * The human readable name for the option.
	 */
	public final String text;
	/**
	 * The help page HTML text that describes the purpose and use of this option.
	 */
	public final String help;
	/**
	 * If this input overrides an option from the Transform configuration, this
	 * points to that object.
	 */
	public Transform transform;

	/**
	 * Constructor using copy.
	 * 
	 * @param option Option to copy.
	 */
	public Option(Option option) {
		// The transform field is not copied, so a copy starts with no transform link.
		name = option.name;
		location = option.location;
		text = option.text;
		subtype = option.subtype;
		help = option.help;
		optional = option.optional;
		hidden = option.hidden;
	}

	/**
	 * Constructor when element values are already extracted.
	 * 
	 * @param _name Unique identifier name
	 * @param _location Location in configuration file
	 * @param _text Human readable name
	 * @param _subtype Subtype of specific option type
	 * @param _help Help HTML text describing this option.
	 */
	public Option(String _name, Location _location, String _text, String _subtype, String _help) {
		name = _name;
		location = _location;
		text = _text;
		subtype = _subtype;
		help = _help;
		// Options built this way are always required and visible.
		optional = false;
		hidden = false;
	}

	/**
	 * Constructor.
	 * 
	 * @param configElement Element from configuration file.
	 * @param handler Handler for error output.
	 */
	protected Option(Element configElement, Handler handler) {
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		if (name == null) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigOptionUnnamed")));
		}

		text = configElement.extractAttribute("text");
		subtype = configElement.extractAttribute("subtype");

		String optionalString = configElement.extractAttribute("optional");
		if (optionalString == null) {
			optional = false;
		} else {
			// Boolean.parseBoolean accepts only "true" in any case; any other text means false.
			optional = Boolean.parseBoolean(optionalString);
		}

		String hiddenString = configElement.extractAttribute("hidden");
		if (hiddenString == null) {
			hidden = false;
		} else {
			hidden = Boolean.parseBoolean(hiddenString);
		}

		// The first child of the help element must be CData, or the cast throws
		// ClassCastException.
		Element helpElement = (Element) configElement.get("help[null]");
		if ((helpElement != null) && (helpElement.firstElement() != null)) {
			help = ((CData) helpElement.firstElement().getValue()).getValue();
		} else {
			help = null;
		}
	}

	/**
	 * Generate an Option object with given type.
	 * 
	 * @param configElement Element from configuration file.
	 * @param handler Output handler.
	 * @return Option specifying type.
	 */
	public static Option create(Element configElement, Handler handler) {
		Type type;

		String typeString = configElement.extractAttribute("type");
		// A missing or unknown type is logged and falls back to String, so a named option is still
		// produced.
		if (typeString == null) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigOptionNoType"),
					(configElement.extractAttribute("name"))));
			type = Type.String;
		} else {
			try {
				// valueOf is case sensitive and matches the enum constant names exactly, for
				// example "Path" but not "path".
				type = Type.valueOf(typeString);
			} catch (IllegalArgumentException e) {
				handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigOptionBadType"),
						(configElement.extractAttribute("name")), typeString));
				type = Type.String;
			}
		}

		switch (type) {
			case String:
				return new OptionString(configElement, handler);
			case Path:
				return new OptionPath(configElement, handler);
			case Plugin:
				return new OptionPlugin(configElement, handler);
			case Boolean:
				return new OptionBoolean(configElement, handler);
			case Integer:
				return new OptionInteger(configElement, handler);
			default:
				return null;
		}
	}

	/**
	 * Special copy constructor that allows for proper cast of the source.
	 * 
	 * @param option Option to copy.
	 * @return New Option matching the given Option
	 */
	public static Option copy(Option option) {
		// Each branch casts to the subclass that matches getType, so a subclass must report its
		// own type or the cast fails.
		switch (option.getType()) {
		case String:
			return new OptionString((OptionString) option);
		case Path:
			return new OptionPath((OptionPath) option);
		case Plugin:
			return new OptionPlugin((OptionPlugin) option);
		case Boolean:
			return new OptionBoolean((OptionBoolean) option);
		case Integer:
			return new OptionInteger((OptionInteger) option);
		default:
			return null;
		}
	}

	@Override
	public Location getLocation() {
		return location;
	}

	/**
	 * @return The option type.
	 */
	abstract public Type getType();

	/**
	 * Set the value of the option
	 * 
	 * @param _value New value as string.
	 * @param _location Location to use for the source of the current value.
	 * @param handler Output handler.
	 * @return True if the value was of a valid type and format; False if the type or format was invalid for the option.
	 */
	abstract public boolean setValue(String _value, Location _location, Handler handler);

	/**
	 * 
	 * @return Object representation of the value.
	 */
	abstract public Object getValue();

	/**
	 *  Convert the Option value to as String.
	 *  
	 * @return The value as a String.
	 */
	public String getValueAsString() {
		Object value = getValue();
		// A null value gives the text "null", not a null reference.
		if (value == null) {
			return "null";
		}
		return value.toString();
	}

	/**
	 * Ascertain whether the value is currently valid for the option type.
	 * 
	 * @return An error message detailing why the ValueString is invalid -- if
	 *         invalid -- otherwise null.
	 */
	abstract public String isValid();

	/**
	 * Get a JComponent for the user interface for editing this Option's value.
	 * The JComponent should be updated by any outside code, if the value of
	 * this Option changes through other means. (This includes any time the UI
	 * facilities modify the value.)
	 * 
	 * @return JComponent necessary for editing this Option in a user interface.
	 */
	abstract public JComponent getComponent();

	/**
	 * Get a String for the preferred label text if the component is displayed in a set.
	 * 
	 * @return User interface label String for the component.
	 */
	abstract public String getLabel();
}
