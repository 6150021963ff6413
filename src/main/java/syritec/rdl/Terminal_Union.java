package syritec.rdl;

import syritec.error.Location;

/**
 * A terminal that is one of its named member terminals at a time ("tunion").
 */
public class Terminal_Union extends AbstractTerminal {
	/**
	 * A terminal declaration; an alias declaration stands for the terminal it copies.
	 */
	public Terminal_Union(String _name, Static.Branch _parent, boolean _isAlias, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		Terminal_Struct.init(this);
	}

	/**
	 * A terminal of a platform (or a free template, with a null parent).
	 */
	public Terminal_Union(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(_parent), true, new Terminal_Struct.Actual());
		Terminal_Struct.init(this);
	}

	/**
	 * A member of another terminal.
	 */
	public Terminal_Union(String _name, Terminal.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		Terminal_Struct.init(this);
	}

	@Override
	public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Union(_name, _parent, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Union(_name, _parent, _location, _original);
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
