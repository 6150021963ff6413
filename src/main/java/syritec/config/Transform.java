/*
 * Holds one configured transform: its name, input and output names, the class loaded from the
 * element, its named options kept in order, and an optional map of plugins. The element
 * constructor reports problems to the handler and leaves fields null instead of failing.
 * loadPlugins attaches plugins afterwards, and start instantiates the class as a Source, hands it
 * the option values and returns it as the Destination. The copy constructor gives each copy its
 * own options while sharing the plugin map.
 */
package syritec.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syritec.Destination;
import syritec.Source;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;
import syritec.xml.Element;

public class Transform {
	public final String   name;
	public final Location location;
	public final String   input;
	public final String   output;
	public final Class    xclass;
	
	/**
	 * Options keyed by name in an ordered map, so they can be looked up by name or by position.
	 */
	private OrderedHashMap<String, Option> arguments;

	private Map<String, Plugin> plugins;
	
	/**
	 * Copies each Option and points the copy's transform back at this object, so changing a copy's
	 * options leaves the original untouched; the plugins map is shared by reference, and a later
	 * loadPlugins on either object replaces only that object's reference.
	 */
	public Transform(Transform transform) {
		name = transform.name;
		location = transform.location;
		input = transform.input;
		output = transform.output;
		xclass = transform.xclass;
		plugins = transform.plugins;
	
		arguments = new OrderedHashMap<String, Option> (transform.arguments.size());
		
		for (Map.Entry<String, Option> entry : transform.arguments) {
			Option copy = Option.copy(entry.getValue());
			copy.transform = this;
			arguments.put(entry.getKey(), copy);
		}
	}
	
	public Transform(Element configElement, Handler handler, List<Option> _arguments) {
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		
		if (name == null)
			handler.log(new DefaultMessage(configElement.getLocation(),
					new UnresolvedMessageClass("ConfigInputUnnamed")));
		
		input = configElement.extractAttribute("input");
		output = configElement.extractAttribute("output");
		
		String xclassString = configElement.extractAttribute("class");
		Class temp;
		
		try {
			temp = Class.forName(xclassString);
		}
		catch (Exception e) {
			handler.log(new DefaultMessage(configElement.getLocation(),
					new UnresolvedMessageClass("ConfigBadClass"),
					xclassString));
			temp = null;
		}
		
		xclass = temp;
		
		// With no argument list the transform still gets an empty map, so the getters never meet a
		// null map.
		if (_arguments != null) {
			arguments = new OrderedHashMap<String, Option> (_arguments.size());
		
			for (Option option : _arguments)
				arguments.put(option.name, option);
		}
		else {
			arguments = new OrderedHashMap<String, Option> (1);
		}

		// Stays null until loadPlugins; getPluginNames and hasPlugin treat that as having no
		// plugins.
		plugins = null;
	}
	
	public Option getArgument(String name) {
		return arguments.get(name);
	}

	/**
	 * Looks the option up by its position in the ordered map rather than by name.
	 */
	public Option getArgument(int index) {
		return arguments.get(index).getValue();
	}

	/**
	 * Builds a fresh map from each option's name to the option itself, used as its Location,
	 * paired with its current value; start passes this map to the Source.
	 */
	public Map<String, Pair<Location, Object> > getArgumentActuals() {
		Map<String, Pair<Location, Object> > retVal = new HashMap<String, Pair<Location, Object> >(arguments.size());
		
		for (Option option : arguments.values())
			retVal.put(option.name, new Pair<Location, Object>(option, option.getValue()));
		
		return retVal;
	}

	public Collection<Option> getArguments() {
		return arguments.values();
	}

	public void loadPlugins(Map<String, Plugin> _plugins) {
		plugins = _plugins;
	}

	public Collection<String> getPluginNames() {
		// Returns null, not an empty collection, before loadPlugins has been called.
		if (plugins == null)
			return null;
		return plugins.keySet();
	}
	
	public boolean hasPlugin(String name) {
		if (plugins == null) return false;
		if (plugins.get(name) != null) return true;
		return false;
	}
	
	/**
	 * Builds the Source through its public no-argument constructor; a class that could not be
	 * loaded and each reflection failure are logged as ConfigBadClass and yield null.
	 */
	@SuppressWarnings("unchecked")
	public Destination start(Destination destination, Config _config, Logger logger, boolean _debug, ResourceGroup inputGroup) {
		// Set false by any catch below, so a Source whose construction failed is never started.
		boolean retVal = true;
		Source actual = null;

		// The constructor left xclass null for a class it could not load.
		if (xclass == null) {
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					name));
			return null;
		}

		// An empty parameter type list selects the public no-argument constructor.
		Class partypes[] = new Class[0];
		try {
			Constructor constructor = xclass.getConstructor(partypes);
			actual = (Source)constructor.newInstance();
		}
		catch (NoSuchMethodException e) {
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));
			retVal = false;
		}
		catch (IllegalArgumentException | ClassCastException e) {
			// Reached among others when the loaded class is not a Source and the cast fails.
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));
			retVal = false;
		}
		catch (InstantiationException e) {
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));
			retVal = false;
		}
		catch (IllegalAccessException e) {
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));
			retVal = false;
		}
		catch (InvocationTargetException e) {
			// Wraps an exception thrown by the class's own constructor.
			logger.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));
			retVal = false;
		}

		// The started Source is itself returned as the Destination, so the class must implement
		// both; when its start reports false the caller gets null.
		if (retVal)
			if (actual.start(_config, getArgumentActuals(), logger, _debug, inputGroup, destination))
				return (Destination)actual;
			else
				return null;
		
		return null;
	}
}
