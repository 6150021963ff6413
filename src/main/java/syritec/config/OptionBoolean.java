package syritec.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import syritec.error.Handler;
import syritec.error.Location;
import syritec.xml.Element;

/**
 * Option with a boolean data type.
 */
public class OptionBoolean extends Option implements ActionListener {
	/**
	 * String for the default value of the boolean.
	 */
	public final String xdefault;

	/**
	 * Boolean value of this option.
	 */
	private boolean value;

	/**
	 * Location of the boolean value.
	 */
	private Location valueLocation;

	/**
	 * JCheckBox user interface component.
	 */
	private JCheckBox checkBox = null;

	/**
	 * Constructor with simple copy.
	 * 
	 * @param option Simple copy source.
	 */
	public OptionBoolean(OptionBoolean option) {
		super(option);
		xdefault = option.xdefault;

		// A copy resets to the default rather than copying the current value, and its
		// valueLocation is cleared.
		setup();
	}

	/**
	 * Constructor with configuration file element source.
	 * 
	 * @param configElement Configuration file element source.
	 * @param handler Output handle
	 */
	public OptionBoolean(Element configElement, Handler handler) {
		super(configElement, handler);

		xdefault = configElement.extractAttribute("default");

		setup();
	}

	/**
	 * Common setup actions.
	 */
	private void setup() {
		if (xdefault == null) {
			value = false;
		} else {
			value = Boolean.valueOf(xdefault);
		}
		valueLocation = null;
	}

	@Override
	public Type getType() {
		return Type.Boolean;
	}

	public String toString() {
		// Prints the location of the last setValue, or the config location while the value is
		// still the default.
		if (valueLocation == null) {
			return location.toString();
		} else {
			return valueLocation.toString();
		}
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public boolean setValue(String _value, Location _location, Handler handler) {
		// Boolean.valueOf gives false for null or any text other than "true" in any case, so every
		// input is accepted.
		value = Boolean.valueOf(_value);
		valueLocation = _location;

		if (checkBox != null) {
			checkBox.setSelected(value);
		}

		if (isValid() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String isValid() {
		return null;
	}

	@Override
	public JComponent getComponent() {
		// The checkbox is created once and cached so that setValue can keep it in step with the
		// value.
		if (checkBox == null) {
			checkBox = new JCheckBox(text == null ? name : text);
			checkBox.setSelected(value);
			checkBox.addActionListener(this);
		}

		return checkBox;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Updating the value from the checkbox does not set valueLocation, so toString keeps the
		// last location it had.
		if (event.getSource() == checkBox) {
			value = checkBox.isSelected();
		}
	}
}
