package syritec.rdl;

import syritec.error.Location;

/**
 * A unit: ports, parameters, child unit instances, channels between their ports and the externals
 * (plugins) implementing it. A unit holding no child units is a leaf unit.
 */
public class Dynamic_Unit extends AbstractConcrete {
	/**
	 * A unit declaration in a namespace.
	 */
	public Dynamic_Unit(String _name, Static.Branch _parent, Location _location) {
		super(_name, _parent, _location);
	}

	/**
	 * A unit instance under _parent; _original is the indirect node of what it is copied from.
	 */
	public Dynamic_Unit(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _location, _original);
	}

	@Override
	public Dynamic_Unit copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Unit retVal = new Dynamic_Unit(_name, _parent, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	public boolean isLeafUnit() {
		return !holds(Dynamic_Unit.class);
	}
}
