package syritec.rdl;

import java.util.Map;

import syritec.error.Location;

/**
 * A port made of named member ports ("pstruct"), added through addDeclarationList or built under
 * its port node.
 */
public class Port_Struct extends AbstractPort {
	/**
	 * The actual of the port kinds: a port's members are connected when every member port is.
	 */
	static class Actual extends AbstractPort.DefaultActual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		@Override
		boolean childrenConnected() {
			if (port.getPortNode() instanceof Port.Branch) {
				for (Map.Entry<String, Port.Node> entry : (Port.Branch) port.getPortNode()) {
					Port.Actual actual = entry.getValue().getPort().getPortActual();
					if ((actual instanceof AbstractPort.DefaultActual) && !((AbstractPort.DefaultActual) actual).childrenConnected()) return false;
				}
			}
			return true;
		}
	}

	/**
	 * A port declaration; an alias declaration stands for the port it copies.
	 */
	public Port_Struct(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Actual(true, false));
		init(this);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Port_Struct(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(_parent), true, new Actual(_isCovariant, _isOptional));
		init(this);
	}

	/**
	 * A member of another port; covariant means the direction of that port, contravariant the
	 * opposite.
	 */
	public Port_Struct(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 4, _location, _original, new AbstractPort.ProxyBranch(null), true, new Actual(_isCovariant, _isOptional));
		init(this);
	}

	/**
	 * Points the actual and the dynamic proxy of a new port at it; the proxy then joins its
	 * dynamic parent.
	 */
	static void init(AbstractPort port) {
		((AbstractPort.DefaultActual) port.getPortActual()).setPort(port);
		((AbstractPort.ProxyLeaf) port.getDynamicNode()).setPort(port);
	}

	static AbstractPort.DefaultActual actual(Port port) {
		return (AbstractPort.DefaultActual) port.getPortActual();
	}

	@Override
	public Port copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Struct(_name, _parent, isOpaque, actual(this).isCovariant(), actual(this).isOptional(), _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Struct(_name, _parent, isOpaque, actual(this).isCovariant(), actual(this).isOptional(), _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Struct(_name, _parent, isAlias, isOpaque, _location, _original);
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
