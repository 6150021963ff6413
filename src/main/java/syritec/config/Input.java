package syritec.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import syritec.Destination;
import syritec.Source;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.xml.Element;

/**
 * Configuration entry describing and handling the instantiation of an Input.
 * 
 * Related to Transform, Output, and Command.
 */
public class Input {
	/**
	 * XML element locatio in configuration file.
	 */
	public final Location location;
	/**
	 * Context specific name for this element.
	 */
	public final String name;
	/**
	 * Input Class. For creation of actual input.
	 */
	public final Class xclass;
	/**
	 * The default file extension for the input.
	 */
	public final String extension;

	/**
	 * Constructor.
	 * 
	 * @param configElement
	 *            Element from the configuration file.
	 * @param handler
	 *            Output handler.
	 */
	public Input(Element configElement, Handler handler) {
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		// A missing name is logged, but the Input is still built with a null name.
		if (name == null) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigInputUnnamed")));
		}

		extension = configElement.extractAttribute("extension");

		String xclassString = configElement.extractAttribute("class");
		Class temp;

		try {
			// When the class attribute is missing or cannot be loaded, the message is logged and
			// xclass ends up null.
			temp = Class.forName(xclassString);
		} catch (Exception e) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigBadClass"), xclassString));
			temp = null;
		}

		// A loaded class must implement syritec.io.Input; otherwise it is logged and dropped,
		// leaving xclass null.
		if (temp != null && !syritec.io.Input.class.isAssignableFrom(temp)) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigInputClass"), name, xclassString));
			xclass = null;
		} else {
			xclass = temp;
		}
	}

	/**
	 * Generate a path option for this input. This option selects the input
	 * resource to be converted.
	 * 
	 * @return Option for selecting the input resource.
	 */
	public Option generateOption() {
		if (extension != null) {
			// The subtype joins the extension, "exists" and "file" with ";". With extension "xml"
			// the text is "Input XML File" and the subtype is "xml;exists;file".
			return new OptionPath("inputfile", location, "Input " + extension.toUpperCase() + " File", extension + ";exists;file", "The input "
					+ extension.toUpperCase() + " file for this command.", null);
		} else {
			return new OptionPath("inputfile", location, "Input File", ";exists;file", "The input file for this command.", null);
		}
	}

	/**
	 * Retrieve the Source's actual input resource directory. If the input given
	 * is a directory, that input is the resource group. Otherwise, it is the
	 * parent group.
	 * 
	 * @param _config
	 *            Current configuration.
	 * @param option
	 *            Option for this input.
	 * @param logger
	 *            Output handler.
	 * @param _debug
	 *            Debug Flag.
	 * @return Input resource group.
	 */
	public ResourceGroup getInputGroup(Config _config, Option option, Logger logger, boolean _debug) {
		// The option value must be a Resource; a file gives its parent group, while a group is
		// used as it is.
		Resource resource = (Resource) option.getValue();

		if (resource instanceof ResourceGroup) {
			return (ResourceGroup) resource;
		} else {
			return resource.getParent();
		}
	}

	/**
	 * Create the actual Source and run the current command.
	 * 
	 * @param destination
	 *            Destination to write to.
	 * @param _config
	 *            Current configuration.
	 * @param option
	 *            Option for this input.
	 * @param logger
	 *            Message output.
	 * @param _debug
	 *            Debug flag.
	 * @return True if the Source was started successfully. False if the Source
	 *         was not started or started failed. (Not whether the conversion
	 *         actually worked, just a sanity check that everything works -- at
	 *         least at the outset.
	 */
	public boolean start(Destination destination, Config _config, Option option, Logger logger, boolean _debug) {
		Source actual = null;
		Resource resource = (Resource) option.getValue();
		boolean retVal = true;

		// The constructor left xclass null for a class it could not load or that is no input.
		if (xclass == null) {
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigBadClass"), name));
			return false;
		}

		try {
			// The constructor taking (Resource, Handler) is tried first, and logger is passed as
			// that Handler.
			Constructor constructor = xclass.getConstructor(Resource.class, Handler.class);
			actual = (Source) constructor.newInstance(resource, logger);
		} catch (NoSuchMethodException e) {
			retVal = false;
		} catch (IllegalArgumentException e) {
			retVal = false;
		} catch (InstantiationException e) {
			retVal = false;
		} catch (IllegalAccessException e) {
			retVal = false;
		} catch (InvocationTargetException e) {
			// The constructor exists but failed: its own error is reported, not hidden by the fallback.
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputFailed"), name, e.getCause()));
			return false;
		}

		// Only the fallback constructor taking just a Resource logs anything; a first constructor
		// that is missing or cannot be called is passed over without a message.
		if (!retVal) {
			try {
				Constructor constructor = xclass.getConstructor(Resource.class);
				actual = (Source) constructor.newInstance(resource);
				retVal = true;
			} catch (NoSuchMethodException e) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputClass"), name, xclass));
				retVal = false;
			} catch (IllegalArgumentException e) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputClass"), name, xclass));
				retVal = false;
			} catch (InstantiationException e) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputClass"), name, xclass));
				retVal = false;
			} catch (IllegalAccessException e) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputClass"), name, xclass));
				retVal = false;
			} catch (InvocationTargetException e) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigInputClass"), name, xclass));
				retVal = false;
			}
		}

		ResourceGroup inputGroup;

		if (resource instanceof ResourceGroup) {
			inputGroup = (ResourceGroup) resource;
		} else {
			inputGroup = resource.getParent();
		}

		if (retVal) {
			// The Source gets null for its second argument, along with the input's group and the
			// destination.
			return actual.start(_config, null, logger, _debug, inputGroup, destination);
		} else {
			return false;
		}
	}
}
