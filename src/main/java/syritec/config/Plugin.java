/*
 * Reads a plugin's name, config string and class from a configuration element, loading the class
 * once at construction, and later builds an instance on demand. A missing name or an unloadable
 * class is reported to the handler rather than thrown, leaving name or xclass null. create tries
 * constructor shapes from the most arguments to none and returns the first instance that gets
 * built.
 */
package syritec.config;

import java.lang.reflect.Constructor;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.rdl.Dynamic_External;
import syritec.xml.Element;

public class Plugin {
	public final String   name;
	public final Location location;
	public final String   config;
	public final Class    xclass;
	
	public Plugin(Element configElement, Handler handler) {
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		
		// A missing name is only logged; construction carries on with name left null.
		if (name == null)
			handler.log(new DefaultMessage(configElement.getLocation(),
					new UnresolvedMessageClass("ConfigPluginUnnamed")));
		
		config = configElement.extractAttribute("config");
		
		String xclassString = configElement.extractAttribute("class");
		Class temp;
		
		try {
			// A missing class attribute passes null here, and Class.forName then throws, so it is
			// reported as ConfigBadClass just like an unknown class name.
			temp = Class.forName(xclassString);
		}
		catch (Exception e) {
			handler.log(new DefaultMessage(configElement.getLocation(),
					new UnresolvedMessageClass("ConfigBadClass"),
					xclassString));
			temp = null;
		}
		
		xclass = temp;
	}
	
	/**
	 * Every attempt's exception is swallowed, including one thrown inside the plugin's own
	 * constructor, so a failing richer constructor falls through to the next shape. With xclass
	 * null each attempt fails, only the final ConfigBadClass message is logged and the caller gets
	 * null.
	 */
	public Object create(Config _config, Dynamic_External _dynamic, Handler handler) {
		Object retVal = null;

		try {
			Constructor constructor = xclass.getConstructor(String.class, Config.class, Dynamic_External.class);
			retVal = constructor.newInstance(config, _config, _dynamic);
		}
		catch (Exception e) {
			retVal = null;
		}
		
		if (retVal == null) {
			try {
				Constructor constructor = xclass.getConstructor(String.class, Config.class);
				retVal = constructor.newInstance(config, _config);
			}
			catch (Exception e) {
				retVal = null;
			}
		}
		
		if (retVal == null) {
			try {
				Constructor constructor = xclass.getConstructor(String.class);
				retVal = constructor.newInstance(config);
			}
			catch (Exception e) {
				retVal = null;
			}
		}

		if (retVal == null) {
			try {
				retVal = xclass.newInstance();
			}
			catch (Exception e) {
				retVal = null;
			}
		}

		if (retVal == null)
			handler.log(new DefaultMessage(location,
					new UnresolvedMessageClass("ConfigBadClass"),
					xclass));

		return retVal;
	}
}
