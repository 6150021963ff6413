package syritec.config;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.xml.Element;

/**
 * Program arbitrary value with which to type transform inputs and outputs for a transform.
 */
public class Language {
	/**
	 * Location in the configuration file.
	 */
	public final Location location;
	/**
	 * Internal name.
	 */
	public final String name;
	
	/**
	 * Constructor.
	 * 
	 * @param configElement Configuration element.
	 * @param handler Output handler.
	 */
	public Language(Element configElement, Handler handler) {
		// An unnamed language is logged, but the object is still built, and FullConfig stores it
		// under a null key.
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		if (name == null) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigLanguageUnnamed")));
		}
	}
}
