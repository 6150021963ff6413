package syritec.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import syritec.error.Handler;
import syritec.error.Location;
import syritec.xml.Element;

/**
 * Option whose value names one of the plugins loaded for the transform the option belongs to.
 */
public class OptionPlugin extends Option implements ActionListener {
	/**
	 * String for the default plugin name.
	 */
	public final String xdefault;

	/**
	 * Name of the chosen plugin, or null.
	 */
	private String value;

	/**
	 * Location of the value.
	 */
	private Location valueLocation;

	/**
	 * JComboBox user interface component.
	 */
	private JComboBox<String> comboBox = null;

	/**
	 * Constructor with simple copy.
	 * 
	 * @param option Simple copy source.
	 */
	public OptionPlugin(OptionPlugin option) {
		super(option);
		xdefault = option.xdefault;

		setup();
	}

	/**
	 * Constructor with configuration file element source.
	 * 
	 * @param configElement Configuration file element source.
	 * @param handler Output handle
	 */
	public OptionPlugin(Element configElement, Handler handler) {
		super(configElement, handler);

		xdefault = configElement.extractAttribute("default");

		setup();
	}

	/**
	 * Common setup actions.
	 */
	private void setup() {
		value = xdefault;
		valueLocation = null;
	}

	@Override
	public Type getType() {
		return Type.Plugin;
	}

	public String toString() {
		if (valueLocation == null) {
			return location.toString();
		} else {
			return valueLocation.toString();
		}
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean setValue(String _value, Location _location, Handler handler) {
		value = (_value == null || _value.isEmpty()) ? null : _value;
		valueLocation = _location;

		if (comboBox != null) {
			comboBox.setSelectedItem(value);
		}

		return isValid() == null;
	}

	@Override
	public String isValid() {
		if (value == null) {
			return optional ? null : "a plugin must be chosen";
		}
		// Only a transform's option knows the plugins it may name; others take any name.
		if (transform != null && !transform.hasPlugin(value)) {
			return "transform " + transform.name + " has no such plugin";
		}
		return null;
	}

	@Override
	public JComponent getComponent() {
		// Built on first use, once the option is tied to its transform and the plugins are loaded.
		if (comboBox == null) {
			comboBox = new JComboBox<String>();
			Collection<String> names = transform == null ? null : transform.getPluginNames();
			if (names != null) {
				for (String pluginName : names) {
					comboBox.addItem(pluginName);
				}
			}
			// Without a list to choose from, the name is typed.
			comboBox.setEditable(names == null);
			comboBox.setSelectedItem(value);
			comboBox.addActionListener(this);
		}

		return comboBox;
	}

	@Override
	public String getLabel() {
		return text == null ? name : text;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == comboBox) {
			value = (String) comboBox.getSelectedItem();
		}
	}
}
