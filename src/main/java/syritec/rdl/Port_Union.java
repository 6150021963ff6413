package syritec.rdl;


import syritec.error.Location;

/**
 * A port that is one of its named member ports at a time ("punion"); every port below it counts as
 * optional.
 */
public class Port_Union extends AbstractPort {
	/**
	 * A port declaration; an alias declaration stands for the port it copies.
	 */
	public Port_Union(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(true, false));
		Port_Struct.init(this);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Port_Union(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(_parent), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		Port_Struct.init(this);
	}

	/**
	 * A member of another port; covariant means the direction of that port, contravariant the
	 * opposite.
	 */
	public Port_Union(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		Port_Struct.init(this);
	}

	@Override
	public Port copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Union(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Union(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Union(_name, _parent, isAlias, isOpaque, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return AbstractConcrete.sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return typeMatch(_dynamic);
	}
}
