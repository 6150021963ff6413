package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.error.Location;

/**
 * A terminal made of named member terminals ("tstruct"), added through addDeclarationList or built
 * under its terminal node.
 */
public class Terminal_Struct extends AbstractTerminal {
	/**
	 * The actual of the terminal kinds: a terminal without member terminals is a leaf terminal,
	 * the one end-to-end links join.
	 */
	static class Actual extends AbstractTerminal.DefaultActual {
		@Override
		public boolean isLeafTerminal() {
			return members(terminal).isEmpty();
		}

		@Override
		boolean childrenConnected() {
			if (isLeafTerminal()) return isConnected();
			for (Terminal member : members(terminal)) if (!((AbstractTerminal.DefaultActual) member.getTerminalActual()).childrenConnected()) return false;
			return true;
		}
	}

	/**
	 * A terminal declaration; an alias declaration stands for the terminal it copies.
	 */
	public Terminal_Struct(String _name, Static.Branch _parent, boolean _isAlias, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Actual());
		init(this);
	}

	/**
	 * A terminal of a platform (or a free template, with a null parent).
	 */
	public Terminal_Struct(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(_parent), true, new Actual());
		init(this);
	}

	/**
	 * A member of another terminal.
	 */
	public Terminal_Struct(String _name, Terminal.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, new AbstractTerminal.ProxyBranch(null), true, new Actual());
		init(this);
	}

	/**
	 * Points the actual and the dynamic proxy of a new terminal at it; the proxy then joins its
	 * dynamic parent.
	 */
	static void init(AbstractTerminal terminal) {
		((AbstractTerminal.DefaultActual) terminal.getTerminalActual()).setTerminal(terminal);
		((AbstractTerminal.ProxyLeaf) terminal.getDynamicNode()).setTerminal(terminal);
	}

	/**
	 * The member terminals, in order (parameters and connections left out).
	 */
	static List<Terminal> members(Terminal terminal) {
		List<Terminal> retVal = new Vector<Terminal>();
		if (terminal.getTerminalNode() instanceof Terminal.Branch) {
			for (Map.Entry<String, Terminal.Node> entry : (Terminal.Branch) terminal.getTerminalNode()) {
				if (entry.getValue().getTerminal().getTerminalActual() instanceof AbstractTerminal.DefaultActual) retVal.add(entry.getValue().getTerminal());
			}
		}
		return retVal;
	}

	@Override
	public Terminal copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Struct(_name, _parent, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractTerminal retVal = new Terminal_Struct(_name, _parent, _location, _original);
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
