package syritec.rdl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * A link of a platform joining a group of terminals, named relative to the platform ("a.t",
 * "b.t"); it may be typed by an external naming the link generator. Resolving connects the
 * terminals; the leaf terminals joined through links become End2EndLinks when they finish.
 */
public class Dynamic_Link extends AbstractDynamic {
	private final List<DynamicIdentifier> terminalIDs;
	private List<Terminal> terminalGroup = null;

	/**
	 * _type, when given, is copied in as "!type"; copies pass null and get it from childCopy.
	 */
	public Dynamic_Link(String _name, Dynamic.Branch _parent, Dynamic_External _type, List<DynamicIdentifier> _terminals, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 1, _location, _original, null);
		terminalIDs = _terminals;
		if (_type != null) _type.copy("!type", (Dynamic.Branch) getDynamicNode(), false, _type.getLocation(), (Indirect.Branch) _type.getIndirectNode(), true);
	}

	@Override
	public Dynamic_Link copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Link retVal = new Dynamic_Link(_name, _parent, null, terminalIDs, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	void addDeclarationList(List declarationList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Waits until every terminal exists (a missing one is reported by ResolveTable.finish), then
	 * connects each to this link.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		if (isResolved()) return true;
		List<Dynamic> ends = new Vector<Dynamic>(terminalIDs.size());
		for (DynamicIdentifier id : terminalIDs) {
			DynamicIdentifier end = new DynamicIdentifier(id);
			if (end.getBase() == null) end.setBase(getDynamicNode().getParent());
			ends.add(resolveTable.schedule(end, this, markSet, ResolveTable.Stage.Exists, general, true));
		}
		if (ends.contains(null)) return true;
		boolean retVal = true;
		terminalGroup = new Vector<Terminal>(ends.size());
		for (Dynamic end : ends) {
			if ((end instanceof Terminal) && (((Terminal) end).getTerminalActual() instanceof AbstractTerminal.DefaultActual) && (((Terminal) end).getTerminalActual().getPlatform() != null)) {
				terminalGroup.add((Terminal) end);
				((AbstractTerminal.DefaultActual) ((Terminal) end).getTerminalActual()).connect(this, (DynamicIdentifier) getDynamicNode().getLocation(), getLocation(), resolveTable);
			} else {
				resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("LinkEndNotTerminal"), end.getDynamicNode().getLocation()));
				retVal = false;
			}
		}
		resolveComplete(resolveTable, markSet, general);
		return retVal;
	}

	/**
	 * The terminals this link joins; empty until it is resolved.
	 */
	public Collection<Terminal> getTerminalGroup() {
		return (terminalGroup == null) ? Collections.<Terminal>emptyList() : terminalGroup;
	}

	/**
	 * Re-points the link at a terminal that took over from another.
	 */
	public void replace(Terminal oldTerminal, Terminal newTerminal) {
		if (terminalGroup != null) Collections.replaceAll(terminalGroup, oldTerminal, newTerminal);
	}

	/**
	 * The external typing this link, or null for the platform's default.
	 */
	Dynamic_External getType() {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!type");
		return (node == null) ? null : (Dynamic_External) node.getDynamic();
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
