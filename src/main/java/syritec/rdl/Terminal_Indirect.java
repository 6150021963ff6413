package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * A terminal typed by the name of a terminal declaration, held by its "!target" parameter (a static
 * identifier). Resolving copies the declaration into the indirect's place, under its name and with
 * its links.
 */
public class Terminal_Indirect extends AbstractTerminal {
	/**
	 * A terminal declaration; an alias declaration stands for the terminal it copies. _target is
	 * copied in as "!target"; copies pass null and get it from childCopy.
	 */
	public Terminal_Indirect(String _name, Static.Branch _parent, boolean _isAlias, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, 1, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		init(_target);
	}

	/**
	 * A terminal of a platform (or a free template, with a null parent).
	 */
	public Terminal_Indirect(String _name, Dynamic.Branch _parent, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 1, _location, _original, new AbstractTerminal.ProxyBranch(_parent), true, new Terminal_Struct.Actual());
		init(_target);
	}

	/**
	 * A member of another terminal.
	 */
	public Terminal_Indirect(String _name, Terminal.Branch _parent, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 1, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Terminal_Struct.Actual());
		init(_target);
	}

	@Override
	public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Indirect(_name, _parent, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Indirect(_name, _parent, null, _location, _original);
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

	private void init(Parameter _target) {
		Terminal_Struct.init(this);
		if (_target != null) _target.copy("!target", (Terminal.Branch) getTerminalNode(), _target.isOpaque(), _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(), true);
	}

	/**
	 * Resolves "!target", puts a copy of the declaration it names in place of this terminal (in
	 * the terminal tree, else the dynamic tree) and resolves the copy. A declaration has no place
	 * to take, and stays as it is.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = callback || resolveChildren(resolveTable, markSet, general);
		Dynamic target = Port_Indirect.follow(this, Terminal.class, resolveTable);
		String name = getDynamicNode().getName();
		Terminal copy = null;
		if (target != null) {
			if (getTerminalNode().getParent() != null) copy = ((Terminal) target).copy(name, getTerminalNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) target.getIndirectNode(), true);
			else if (getDynamicNode().getParent() != null) copy = (Terminal) target.copy(name, getDynamicNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) target.getIndirectNode(), true);
		}
		if (copy == null) {
			resolveComplete(resolveTable, markSet, general);
			return retVal && (target != null);
		}
		if (copy.getTerminalActual() instanceof AbstractTerminal.DefaultActual) ((AbstractTerminal.DefaultActual) copy.getTerminalActual()).copyConnections((AbstractTerminal.DefaultActual) getTerminalActual());
		return ((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general) && retVal;
	}
}
