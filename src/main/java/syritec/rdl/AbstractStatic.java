/*
 * Gives a static object an optional node in the static tree. The node is a leaf when
 * initialCapacity is null, a branch otherwise, and absent with the location-only constructor.
 * Changes in a branch call childrenModified, which does nothing here. Renaming a leaf also renames
 * the dynamic node when the static object is a Dynamic.
 */
package syritec.rdl;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractStatic implements Static {
	static class DefaultLeaf
			extends AbstractLeaf<String, Static.Node, Static.Branch> implements
			Static.Node {
		private static final long	serialVersionUID	= 1L;
		private final Static		xstatic;

		protected DefaultLeaf(final String _name, final Static.Branch _parent,
				final Static _static) {
			super(_name, _parent, Static.Node.class);
			xstatic = _static;
		}

		@Override
		public Static getStatic() {
			return xstatic;
		}

		@Override
		public Location getLocation() {
			return new StaticIdentifier(getRoot(), this, null);
		}

		/**
		 * Keeps the dynamic node's name equal to the static name for objects that are both static
		 * and dynamic.
		 */
		@Override
		public void setName(final String _name) {
			super.setName(_name);
			if (xstatic instanceof Dynamic) {
				((Dynamic) xstatic).getDynamicNode().setName(_name);
			}
		}
	}

	static class DefaultBranch extends
			AbstractBranch<String, Static.Node, Static.Branch> implements
			Static.Branch {
		private static final long	serialVersionUID	= 1L;
		private final AbstractStatic	xstatic;

		protected DefaultBranch(final String _name, final Static.Branch _parent,
				final Integer initialCapacity, final AbstractStatic _static) {
			super(_name, _parent, initialCapacity, Static.Node.class,
					Static.Branch.class);
			xstatic = _static;
		}

		@Override
		public Static getStatic() {
			return xstatic;
		}

		@Override
		public Location getLocation() {
			return new StaticIdentifier(getRoot(), this, null);
		}

		/**
		 * Every change, structural or not, goes to the owner's childrenModified.
		 */
		@Override
		protected void modified(final boolean structural) {
			xstatic.childrenModified();
		}
	}

	private final Static.Node	staticNode;
	private final Location		location;

	/**
	 * Leaves the static node null, so getStaticNode returns null and lockTree does nothing.
	 */
	AbstractStatic(final Location _location) {
		staticNode = null;
		location = _location;
	}

	AbstractStatic(final String _name, final Static.Branch _parent,
			final Integer initialCapacity, final Location _location) {
		if (initialCapacity != null) {
			// initialCapacity is unboxed here, which is safe only because the null case takes the
			// leaf path.
			staticNode = new DefaultBranch(_name, _parent,
					initialCapacity.intValue(), this);
		} else {
			staticNode = new DefaultLeaf(_name, _parent, this);
		}
		location = _location;
	}

	@Override
	public Static.Node getStaticNode() {
		return staticNode;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	void lockTree() {
		if (getStaticNode() != null) {
			getStaticNode().lockTree();
		}
	}

	/**
	 * Empty hook called by DefaultBranch on each change, for package subclasses to override.
	 */
	void childrenModified() {
	}
}
