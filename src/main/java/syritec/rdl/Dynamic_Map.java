package syritec.rdl;

import java.util.Map;

import syritec.error.Location;

/**
 * A map of a design onto a platform: it holds the unit instance, the platform instance it runs on
 * and the externals (plugins) of the mapping.
 */
public class Dynamic_Map extends AbstractConcrete {
	public Dynamic_Map(String _name, Static.Branch _parent, Location _location) {
		super(_name, _parent, _location);
	}

	public Dynamic_Map(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _location, _original);
	}

	@Override
	public Dynamic_Map copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Map retVal = new Dynamic_Map(_name, _parent, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	/**
	 * The platform instance of this map, or null when it names none.
	 */
	public Dynamic_Platform getPlatform() {
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
			if (entry.getValue().getDynamic() instanceof Dynamic_Platform) return (Dynamic_Platform) entry.getValue().getDynamic();
		}
		return null;
	}
}
