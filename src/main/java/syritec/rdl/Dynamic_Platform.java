package syritec.rdl;

import syritec.error.Location;

/**
 * A platform: terminals, child platform instances, links between their terminals and the externals
 * it offers (the reserved names "Engine", "DefaultLink" and "Library" among them). A platform
 * holding no child platforms is a leaf platform.
 */
public class Dynamic_Platform extends AbstractConcrete {
	public Dynamic_Platform(String _name, Static.Branch _parent, Location _location) {
		super(_name, _parent, _location);
	}

	public Dynamic_Platform(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _location, _original);
	}

	@Override
	public Dynamic_Platform copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Platform retVal = new Dynamic_Platform(_name, _parent, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	public boolean isLeafPlatform() {
		return !holds(Dynamic_Platform.class);
	}

	/**
	 * The external of this platform named name, or null.
	 */
	public Dynamic getPlugin(String name) {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get(name);
		return ((node != null) && (node.getDynamic() instanceof Dynamic_External)) ? node.getDynamic() : null;
	}
}
