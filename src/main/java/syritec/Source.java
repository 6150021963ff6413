package syritec;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.io.ResourceGroup;
import syritec.util.Pair;

/**
 * Start of a command's pipeline: an input or a transform that walks what it holds into the
 * destination after it.
 */
public interface Source {
	/**
	 * Runs this source into the destination.
	 * 
	 * @return false when the destination cannot take what this source gives, or the walk could
	 *         not start.
	 */
	boolean start(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup,
			Destination destination);
}
