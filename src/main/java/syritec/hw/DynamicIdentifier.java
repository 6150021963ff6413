/*
 * Identifies a dynamic node by a base node, a count of parent steps to climb from it, and a list
 * of child names to descend. A negative count means starting at the root. get resolves that path,
 * set attaches a node at it, and toString renders it with a chosen separator.
 */
package syritec.hw;

import java.util.Iterator;
import java.util.List;

import syritec.error.Location;
import syritec.tree.AbstractIdentifier;
import syritec.util.Helpers;

public class DynamicIdentifier extends AbstractIdentifier<String, Dynamic.Node, Dynamic.Branch> implements Location {

	private static final long serialVersionUID = 1L;

	public DynamicIdentifier(final DynamicIdentifier other) {
		super(other.getBase(), other.getParentCount(), Dynamic.Branch.class, Dynamic.Node.class);
		this.addAll(other);
	}

	public DynamicIdentifier() {
		super(Dynamic.Branch.class, Dynamic.Node.class);
	}

	public DynamicIdentifier(final Dynamic.Node _base, final int _parentCount) {
		super(_base, _parentCount, Dynamic.Branch.class, Dynamic.Node.class);
	}

	public DynamicIdentifier(final Dynamic.Node _base, final Dynamic.Node _node) {
		super(_base, _node, Dynamic.Branch.class, Dynamic.Node.class);
	}

	public DynamicIdentifier(final Dynamic.Node _base, final String string) {
		super(_base, Helpers.addDots(string), ".", null, Dynamic.Branch.class, Dynamic.Node.class);
	}

	/**
	 * Each component is prefixed with the separator: components a and b with '.' give ".a.b", and
	 * no components give an empty string.
	 */
	public String getIDString(final char separator) {
		String idString = "";
		for (final String component : this) {
			idString = idString + separator + component;
		}
		return idString;
	}

	@Override
	public String toString() {
		return this.toString('.');
	}

	/**
	 * Take a base path x.y, left after skipping the first root-list entry, with components [a]. A
	 * parent count of 0 gives "x.y.a", 2 gives "x.y.2.a", and a negative count gives just ".a".
	 */
	public String toString(final char separator) {
		final String idString = this.getIDString(separator);
		if (this.getParentCount() < 0) {
			return idString;
		}
		if (this.getBase() == null) {
			return "NoBase" + separator + this.getParentCount() + idString;
		}
		final List<Dynamic.Node> baseRootList = this.getBase().getRootList();
		String pathString = "";
		boolean first = true;
		final Iterator<Dynamic.Node> i = baseRootList.iterator();
		// Skips the first entry of the base's root list, so that list must not be empty.
		i.next();
		while (i.hasNext()) {
			final String component = i.next().getName();
			if (!first) {
				pathString += separator;
			}
			else {
				first = false;
			}
			pathString += component;
		}
		if (this.getParentCount() == 0) {
			return pathString + idString;
		}
		return pathString + separator + this.getParentCount() + idString;
	}

	/**
	 * Returns null as soon as a step meets a missing node or a leaf; the final cast uses the node
	 * class given at construction.
	 */
	@Override
	public Dynamic.Node get() {
		Dynamic.Node curr = this.getBase();
		if (this.getParentCount() >= 0) {
			for (int i = 0; i < this.getParentCount(); i++) {
				curr = curr.getParent();
			}
		}
		else {
			curr = curr.getRoot();
		}
		for (final String name : this) {
			if ((curr == null) || !(curr instanceof Dynamic.Branch)) {
				return null;
			}
			curr = ((Dynamic.Branch) curr).get(name);
		}
		return this.nodeClass.cast(curr);
	}

	/**
	 * Walks to the branch that should hold the last name and throws if an intermediate branch is
	 * missing. It then reparents _node under that branch without giving _node the last name. With
	 * no components nothing changes, and false is always returned.
	 */
	@Override
	public boolean set(final Dynamic.Node _node) {
		Dynamic.Node node = this.getBase();
		if (this.getParentCount() >= 0) {
			for (int i = 0; i < this.getParentCount(); i++) {
				node = node.getParent();
			}
		}
		else {
			node = node.getRoot();
		}
		Dynamic.Branch branch = this.branchClass.cast(node);
		for (Iterator<String> i = this.iterator(); i.hasNext();) {
			final String name = i.next();
			if (i.hasNext()) {
				branch = (Dynamic.Branch) branch.get(name);
				if (branch == null) {
					throw new UnsupportedOperationException("set() cannot create new branches in the default implementation.  It must be overridden.");
				}
			}
			else {
				_node.setParent(branch);
			}
		}
		return false;
	}

}
