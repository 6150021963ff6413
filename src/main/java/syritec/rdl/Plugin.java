package syritec.rdl;

import syritec.error.Location;

/**
 * A resolution plugin, named by an external and loaded from the configuration's host of
 * TransformResolveDynamic; it checks the external's arguments once they are resolved.
 */
public interface Plugin {
	public boolean resolveExist(Dynamic _dynamic, Parameter_Value[] arguments, ResolveTable resolveTable, Location _location);
}
