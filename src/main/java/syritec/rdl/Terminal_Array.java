package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * An array of terminals ("tarray"): element "[0]" is the terminal given, and resolving fills in "[1]"
 * up to the "!bound" parameter by copying it.
 */
public class Terminal_Array extends AbstractTerminal {
	/**
	 * A terminal declaration; an alias declaration stands for the terminal it copies. _element and
	 * _bound are copied in as "[0]" and "!bound"; copies pass null for both and get them from
	 * childCopy.
	 */
	public Terminal_Array(String _name, Static.Branch _parent, boolean _isAlias, Terminal _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		init(_element, _bound);
	}

	/**
	 * A terminal of a platform (or a free template, with a null parent).
	 */
	public Terminal_Array(String _name, Dynamic.Branch _parent, Terminal _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(_parent), true, new Terminal_Struct.Actual());
		init(_element, _bound);
	}

	/**
	 * A member of another terminal.
	 */
	public Terminal_Array(String _name, Terminal.Branch _parent, Terminal _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		init(_element, _bound);
	}

	@Override
	public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Array(_name, _parent, null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Array(_name, _parent, null, null, _location, _original);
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

	private void init(Terminal _element, Parameter _bound) {
		Terminal_Struct.init(this);
		Terminal.Branch branch = (Terminal.Branch) getTerminalNode();
		if (_bound != null) _bound.copy("!bound", branch, _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		if (_element != null) _element.copy("[0]", branch, _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	/**
	 * The elements are made before the children resolve, as for Dynamic_Array.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		Integer bound = callback ? null : Dynamic_Array.bound(this, resolveTable, markSet, general);
		Terminal.Branch branch = (Terminal.Branch) getTerminalNode();
		Terminal.Node first = branch.get("[0]");
		for (int i = 1; (bound != null) && (first != null) && (i < bound); i++) {
			if (branch.get("[" + i + "]") == null) first.getTerminal().copy("[" + i + "]", branch, first.getTerminal().isOpaque(), first.getTerminal().getLocation(), (Indirect.Branch) first.getTerminal().getIndirectNode(), true);
		}
		return super.resolve(resolveTable, markSet, callback, general);
	}
}
