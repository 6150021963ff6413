package syritec;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.ResourceGroup;
import syritec.util.Pair;

/**
 * End of a command's pipeline: an output or a transform that takes what a source walks into it.
 */
public interface Destination {
	/**
	 * Prepares this destination with the arguments of its command before anything is walked into
	 * it.
	 * 
	 * @return false when the destination cannot be used.
	 */
	boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup);
}
