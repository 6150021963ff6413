package syritec.config;

import java.lang.reflect.Constructor;
import java.util.Collections;

import syritec.Destination;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.xml.Element;

/**
 * Configuration entry describing and handling the instantiation of an Output, the Destination at
 * the end of a command's pipeline.
 * 
 * Related to Input, Transform, and Command.
 */
public class Output {
	/**
	 * XML element location in configuration file.
	 */
	public final Location location;
	/**
	 * Context specific name for this element.
	 */
	public final String name;
	/**
	 * Output Class. For creation of actual output.
	 */
	public final Class xclass;
	/**
	 * The default file extension for the output.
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
	public Output(Element configElement, Handler handler) {
		name = configElement.extractAttribute("name");
		location = configElement.getLocation();
		if (name == null) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigOutputUnnamed")));
		}

		extension = configElement.extractAttribute("extension");

		String xclassString = configElement.extractAttribute("class");
		Class temp;

		try {
			temp = Class.forName(xclassString);
		} catch (Exception e) {
			handler.log(new DefaultMessage(configElement.getLocation(), new UnresolvedMessageClass("ConfigBadClass"), xclassString));
			temp = null;
		}

		// Whether the class is a Destination is checked with the other entries in FullConfig.check.
		xclass = temp;
	}

	/**
	 * Generate a path option for this output. This option selects the resource
	 * written: a directory when the output class is one, else a file.
	 * 
	 * @return Option for selecting the output resource.
	 */
	public Option generateOption() {
		if (xclass != null && ResourceGroup.class.isAssignableFrom(xclass)) {
			return new OptionPath("outputdir", location, "Output Directory", ";dir", "The output directory for this command.", null);
		} else if (extension != null) {
			return new OptionPath("outputfile", location, "Output " + extension.toUpperCase() + " File", extension + ";file", "The output "
					+ extension.toUpperCase() + " file for this command.", null);
		} else {
			return new OptionPath("outputfile", location, "Output File", ";file", "The output file for this command.", null);
		}
	}

	/**
	 * Create the actual Destination on the chosen resource and set it up.
	 * 
	 * @param _config
	 *            Current configuration.
	 * @param option
	 *            Option for this output.
	 * @param logger
	 *            Message output.
	 * @param _debug
	 *            Debug flag.
	 * @param inputGroup
	 *            The input's resource group.
	 * @return The Destination heading the pipeline, or null when it could not be made or set up.
	 */
	public Destination start(Config _config, Option option, Logger logger, boolean _debug, ResourceGroup inputGroup) {
		Resource resource = (Resource) option.getValue();
		Destination actual = null;

		// The constructor left xclass null for a class it could not load.
		if (xclass == null) {
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigBadClass"), name));
			return null;
		}

		if (xclass.isInstance(resource)) {
			// A directory is its own destination.
			actual = (Destination) resource;
		} else {
			// As for Input, the constructor taking (Resource, Handler) is tried before the one
			// taking just the Resource.
			try {
				Constructor constructor = xclass.getConstructor(Resource.class, Handler.class);
				actual = (Destination) constructor.newInstance(resource, logger);
			} catch (ReflectiveOperationException | IllegalArgumentException | ClassCastException e) {
				actual = null;
			}

			if (actual == null) {
				try {
					Constructor constructor = xclass.getConstructor(Resource.class);
					actual = (Destination) constructor.newInstance(resource);
				} catch (ReflectiveOperationException | IllegalArgumentException | ClassCastException e) {
					logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigOutputClass"), name, xclass));
					return null;
				}
			}
		}

		if (!resource.create()) {
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("ConfigOutputCreate"), name, resource));
			return null;
		}

		if (!actual.setup(_config, Collections.emptyMap(), logger, _debug, inputGroup)) {
			return null;
		}

		return actual;
	}
}
