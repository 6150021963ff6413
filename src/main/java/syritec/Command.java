package syritec;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.util.Pair;

/**
 * A user's command, named by the class attribute of a configuration command and run with its typed
 * arguments. Implementations need a public constructor without arguments.
 */
public interface Command {
	/**
	 * @return true on success.
	 */
	boolean invoke(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug);
}
