/*
 * Gives each dynamic owner an optional node in a string-keyed tree: a leaf when no capacity is
 * given, a branch otherwise. Both node kinds link back to their owner and report their location as
 * the path from the tree root. Copying relies on childCopy, which asks each child's owner to copy
 * itself into the copy's branch, so whole subtrees are duplicated recursively.
 */
package syritec.hw;

import java.util.Map;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractDynamic implements Dynamic {

	protected static class DefaultBranch extends AbstractBranch<String, Node, Branch> implements Branch {

		private static final long serialVersionUID = 1L;

		private final AbstractDynamic dynamic;

		protected DefaultBranch(final String _name, final Branch _parent, final Integer initialCapacity, final AbstractDynamic _dynamic) {
			super(_name, _parent, initialCapacity, Node.class, Branch.class);
			this.dynamic = _dynamic;
		}

		@Override
		public Dynamic getDynamic() {
			return this.dynamic;
		}

		/**
		 * The location is the identifier running from the tree root down to this branch.
		 */
		@Override
		public Location getLocation() {
			return new DynamicIdentifier(this.getRoot(), this);
		}

	}

	protected static class DefaultLeaf extends AbstractLeaf<String, Node, Branch> implements Node {

		private static final long serialVersionUID = 1L;

		private final Dynamic dynamic;

		protected DefaultLeaf(final String _name, final Branch _parent, final Dynamic _dynamic) {
			super(_name, _parent, Node.class);
			this.dynamic = _dynamic;
		}

		@Override
		public Dynamic getDynamic() {
			return this.dynamic;
		}

		@Override
		public Location getLocation() {
			return new DynamicIdentifier(this.getRoot(), this);
		}

	}

	/**
	 * Creates no dynamic node, so getDynamicNode returns null.
	 */
	public AbstractDynamic() {
		this.dynamicNode = null;
	}

	/**
	 * When hasDynamic is false there is no node. Otherwise a null capacity makes a leaf, and any
	 * other value, even a negative one, makes a branch.
	 */
	public AbstractDynamic(final String _name, final Branch _parent, final Integer initialCapacity, final boolean hasDynamic) {
		if (hasDynamic) {
			if (initialCapacity == null) {
				this.dynamicNode = new DefaultLeaf(_name, _parent, this);
			}
			else {
				this.dynamicNode = new DefaultBranch(_name, _parent, initialCapacity, this);
			}
		}
		else {
			this.dynamicNode = null;
		}
	}

	private final Node dynamicNode;

	@Override
	public Node getDynamicNode() {
		return this.dynamicNode;
	}

	/**
	 * Delegates to the dynamic node, so a node must exist here; AbstractExpression overrides this
	 * with null checks.
	 */
	public void lockTree() {
		this.getDynamicNode().lockTree();
	}

	/**
	 * Only a branch node has children to copy. Each child's owner is copied under its own key into
	 * the copy's node, which must then be a branch too.
	 */
	protected void childCopy(final AbstractDynamic copy) {
		if (this.getDynamicNode() instanceof DefaultBranch) {
			for (final Map.Entry<String, Node> entry : (Branch) this.getDynamicNode()) {
				entry.getValue().getDynamic().copy(entry.getKey(), (Branch) copy.getDynamicNode());
			}
		}
	}

}
