package syritec.config;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import syritec.error.Handler;
import syritec.error.Location;
import syritec.xml.Element;

/**
 * Option with a text data type; the options whose value is read from a text (integer, path) build on it.
 */
public class OptionString extends Option implements DocumentListener {
	/**
	 * String for the default value.
	 */
	public final String xdefault;

	/**
	 * The text of the value, null when none is given.
	 */
	protected String value;

	/**
	 * Location of the value.
	 */
	private Location valueLocation;

	/**
	 * JTextField user interface component.
	 */
	private JTextField textField = null;

	/**
	 * Constructor with simple copy.
	 * 
	 * @param option Simple copy source.
	 */
	public OptionString(OptionString option) {
		super(option);
		xdefault = option.xdefault;

		// As with OptionBoolean, a copy starts again from the default.
		setup();
	}

	/**
	 * Constructor with configuration file element source.
	 * 
	 * @param configElement Configuration file element source.
	 * @param handler Output handle
	 */
	public OptionString(Element configElement, Handler handler) {
		super(configElement, handler);

		xdefault = configElement.extractAttribute("default");

		setup();
	}

	/**
	 * Constructor when element values are already extracted.
	 * 
	 * @param _xdefault Default value, or null.
	 */
	protected OptionString(String _name, Location _location, String _text, String _subtype, String _help, String _xdefault) {
		super(_name, _location, _text, _subtype, _help);

		xdefault = _xdefault;

		setup();
	}

	/**
	 * Common setup actions.
	 */
	private void setup() {
		store(xdefault);
		valueLocation = null;
	}

	/**
	 * An empty text counts as no value, so that clearing a field unsets the option.
	 */
	private void store(String _value) {
		value = (_value == null || _value.isEmpty()) ? null : _value;
	}

	@Override
	public Type getType() {
		return Type.String;
	}

	public String toString() {
		if (valueLocation == null) {
			return location.toString();
		} else {
			return valueLocation.toString();
		}
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * The text as given, so that a value the subclasses cannot read is still shown as typed.
	 */
	@Override
	public String getValueAsString() {
		return value == null ? "null" : value;
	}

	@Override
	public boolean setValue(String _value, Location _location, Handler handler) {
		store(_value);
		valueLocation = _location;

		if (textField != null) {
			textField.setText(value);
		}

		return isValid() == null;
	}

	@Override
	public String isValid() {
		if (value == null && !optional) {
			return "a value is required";
		}
		return null;
	}

	@Override
	public JComponent getComponent() {
		if (textField == null) {
			textField = new JTextField(value, 24);
			textField.getDocument().addDocumentListener(this);
		}

		return textField;
	}

	@Override
	public String getLabel() {
		return text == null ? name : text;
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		store(textField.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		store(textField.getText());
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		store(textField.getText());
	}
}
