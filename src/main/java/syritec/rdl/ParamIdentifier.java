package syritec.rdl;

import syritec.error.Location;
import syritec.util.Triple;

/**
 * Names the parameter an indirect parameter stands for; it is looked up in the scopes enclosing
 * its base, nearest first.
 */
public class ParamIdentifier extends DynamicIdentifier {
	private static final long serialVersionUID = 1L;

	public ParamIdentifier(Dynamic.Node base, String idString, Location _location) {
		super(base, idString, _location);
	}

	public ParamIdentifier(ParamIdentifier other) {
		super(other);
	}

	/**
	 * Searches the branches above the base, nearest first, for the first component, then follows
	 * the rest from there. Gives (node, scope, size()) when the whole path is found, (null, scope,
	 * count) when only the first count components are (so the caller waits for that prefix), and
	 * null when no scope holds the first component.
	 */
	public Triple<Dynamic.Node, Dynamic.Branch, Integer> getEnclosing() {
		if ((getBase() == null) || isEmpty()) return null;
		for (Dynamic.Branch scope = getBase().getParent(); scope != null; scope = scope.getParent()) {
			Dynamic.Node current = scope;
			int count = 0;
			for (String name : this) {
				Dynamic.Node next = (current instanceof Dynamic.Branch) ? child((Dynamic.Branch) current, name) : null;
				if (next == null) break;
				current = next;
				count++;
			}
			if (count == size()) return new Triple<Dynamic.Node, Dynamic.Branch, Integer>(current, scope, count);
			if (count > 0) return new Triple<Dynamic.Node, Dynamic.Branch, Integer>(null, scope, count);
		}
		return null;
	}
}
