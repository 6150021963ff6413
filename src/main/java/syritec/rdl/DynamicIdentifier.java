package syritec.rdl;

import java.util.Map;

import syritec.error.Locatable;
import syritec.error.Location;
import syritec.tree.AbstractIdentifier;
import syritec.util.Helpers;

/**
 * Identifies a node of the dynamic tree; its string form ("Top.a.out") keys the ResolveTable, and
 * it doubles as the location of dynamic nodes in messages.
 */
public class DynamicIdentifier
extends AbstractIdentifier<String, Dynamic.Node, Dynamic.Branch>
implements Locatable, Location {
	private static final long serialVersionUID = 1L;
	private final Location location;

	public DynamicIdentifier(DynamicIdentifier other) {
		super(other.getBase(), other.getParentCount(), Dynamic.Branch.class, Dynamic.Node.class);
		// The location is shared, not copied.
		location = other.location;
		addAll(other);
	}

	public DynamicIdentifier(Location _location) {
		super(Dynamic.Branch.class, Dynamic.Node.class);
		location = _location;
	}

	public DynamicIdentifier(Dynamic.Node base, int parentCount, Location _location) {
		super(base, parentCount, Dynamic.Branch.class, Dynamic.Node.class);
		location = _location;
	}

	public DynamicIdentifier(Dynamic.Node base, Dynamic.Node node, Location _location) {
		super(base, node, Dynamic.Branch.class, Dynamic.Node.class);
		location = _location;
	}

	/**
	 * Parses a dotted path; an index is its own component, so "a[2].b" gives a, [2], b.
	 */
	public DynamicIdentifier(Dynamic.Node base, String idString, Location _location) {
		super(base, idString == null ? null : Helpers.addDots(idString), ".", null, Dynamic.Branch.class, Dynamic.Node.class);
		location = _location;
	}

	/**
	 * Every component with a leading separator: a and b with "." give ".a.b".
	 */
	public String getIDString(String separator) {
		String idString = "";
		for (String component : this) idString = idString + separator + component;
		return idString;
	}

	/**
	 * The base's path from the root (the root's name included), then the parent count unless it
	 * is zero, then the components: "Top.a" with count 1 and component b gives "Top.a.1.b".
	 */
	@Override
	public String toString() {
		String idString = getIDString(".");
		if (getParentCount() < 0) return idString;
		if (getBase() == null) return "NoBase." + getParentCount() + idString;
		String path = null;
		for (Dynamic.Node node : getBase().getRootList()) path = (path == null) ? node.getName() : path + "." + node.getName();
		return (getParentCount() == 0) ? path + idString : path + "." + getParentCount() + idString;
	}

	/**
	 * Like the default walk, but a component the branch lacks may be a positional name (see
	 * child), which is how the positional keys of the ResolveTable resolve.
	 */
	@Override
	public Dynamic.Node get() {
		Dynamic.Node current = getBase();
		if (getParentCount() < 0) current = (current == null) ? null : current.getRoot();
		else for (int i = 0; (i < getParentCount()) && (current != null); i++) current = current.getParent();
		for (String name : this) {
			if (!(current instanceof Dynamic.Branch)) return null;
			current = child((Dynamic.Branch) current, name);
		}
		return current;
	}

	/**
	 * The child named name; "parameter#n", "port#n" and "terminal#n" also name the n-th '$'
	 * parameter, port or terminal of the branch, counted as ResolveTable counts its positional
	 * keys.
	 */
	static Dynamic.Node child(Dynamic.Branch branch, String name) {
		Dynamic.Node retVal = branch.get(name);
		int hash = name.indexOf('#');
		if ((retVal != null) || (hash < 0)) return retVal;
		int index;
		try {
			index = Integer.parseInt(name.substring(hash + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		String kind = name.substring(0, hash);
		for (Map.Entry<String, Dynamic.Node> entry : branch) {
			Dynamic dynamic = entry.getValue().getDynamic();
			boolean counts = kind.equals("parameter") ? (dynamic instanceof Parameter) && entry.getKey().startsWith("$")
					: kind.equals("port") ? dynamic instanceof Port : kind.equals("terminal") && (dynamic instanceof Terminal);
			if (counts && (index-- == 0)) return entry.getValue();
		}
		return null;
	}

	public Location getLocation() {
		return location;
	}
}
