/*
 * Models an array of ports whose elements are children "[0]", "[1]", ... under its port branch,
 * beside a "!bound" parameter. Each constructor builds the node through AbstractPort, then init
 * links the actual and proxy to this port and copies the given bound and element in. Each copy
 * method builds an array with no element or bound and lets childCopy fill it. Resolving reads the
 * bound, copies "[0]" into every missing slot below it, then runs the inherited resolve.
 */
package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * An array of ports ("parray"): element "[0]" is the port given, and resolving fills in "[1]" up to
 * the "!bound" parameter by copying it.
 */
public class Port_Array extends AbstractPort {
	/**
	 * _element and _bound are copied in as "[0]" and "!bound"; copies pass null for both and get
	 * them from childCopy.
	 */
	public Port_Array(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Port _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		// A declaration always gets a covariant, non-optional actual, and its proxy branch has no
		// dynamic parent.
		super(_name, _parent, _isAlias, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(true, false));
		init(_element, _bound);
	}

	public Port_Array(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Port _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		// Only this constructor, for a port of a unit, hands the dynamic parent to the proxy
		// branch; the other two pass null.
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(_parent), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		init(_element, _bound);
	}

	public Port_Array(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Port _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		init(_element, _bound);
	}

	private void init(Port _element, Parameter _bound) {
		// Runs before the copies so that the actual and the dynamic proxy already point at this
		// port.
		Port_Struct.init(this);
		Port.Branch branch = (Port.Branch) getPortNode();
		if (_bound != null) _bound.copy("!bound", branch, _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		if (_element != null) _element.copy("[0]", branch, _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	@Override
	public Port copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		// Direction and optionality come from this port's actual, so a copy keeps them.
		AbstractPort retVal = new Port_Array(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Array(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Array(_name, _parent, isAlias, isOpaque, null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	/**
	 * The elements are made before the children resolve, as for Dynamic_Array.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		// In a callback pass the bound is null, so no elements are added and only the inherited
		// resolve runs.
		Integer bound = callback ? null : Dynamic_Array.bound(this, resolveTable, markSet, general);
		Port.Branch branch = (Port.Branch) getPortNode();
		Port.Node first = branch.get("[0]");
		// With a bound of 3 and only "[0]", this makes "[1]" and "[2]" from "[0]"; slots already
		// present are kept, and a bound of 0 or 1, or a missing "[0]", adds nothing.
		for (int i = 1; (bound != null) && (first != null) && (i < bound); i++) {
			if (branch.get("[" + i + "]") == null) first.getPort().copy("[" + i + "]", branch, first.getPort().isOpaque(), first.getPort().getLocation(), (Indirect.Branch) first.getPort().getIndirectNode(), true);
		}
		return super.resolve(resolveTable, markSet, callback, general);
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return AbstractConcrete.sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		// Gives the same answer as typeMatch, so it is never null and it does not use
		// resolveTable.
		return typeMatch(_dynamic);
	}
}
