package syritec.plugins;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.ResourceGroup;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;
import syritec.util.Pair;

/**
 * A plugin of the hardware map (engine, link generator, builder, module library, back end): set up
 * with the command's arguments, then given the resolved arguments of the external that names it.
 */
public interface Plugin extends syritec.rdl.Plugin {
	public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup);

	public boolean resolveComplete(Dynamic_External _dynamic, Parameter_Value[] arguments, Handler _handler, ResolveTable resolveTable, Location _location);
}
