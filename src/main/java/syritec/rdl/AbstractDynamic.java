/*
 * These are the shared base for dynamic objects, which each own one node in a dynamic tree
 * alongside the indirect node they inherit. That node is a leaf, or a branch whose children are
 * other dynamics. Public resolve seeds a mark set and a ResolveTable. It then recurses
 * depth-first: proxy, resolve children, mark complete. After that, finish walks the tree again and
 * the table's own finish runs. Children whose keys start with '!' are skipped unless they are
 * Parameters. Helpers add copied parameters and positional connections, copy children, and compare
 * two dynamics by their static ancestors.
 */
package syritec.rdl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.util.Pair;

abstract class AbstractDynamic extends AbstractIndirect implements Dynamic {

	// two types of dynamic nodes: branches and leaves

	protected static class DefaultBranch extends AbstractBranch<String,Dynamic.Node,Dynamic.Branch> implements Dynamic.Branch {

		private static final long serialVersionUID = 1L;

		/**
		 * Back-reference used by modified, so any change to this branch notifies its owner through
		 * childrenModified.
		 */
		private final AbstractDynamic dynamic;

		protected DefaultBranch(String _name, Dynamic.Branch _parent, Integer initialCapacity, AbstractDynamic _dynamic) {
			super(_name,_parent,initialCapacity,Dynamic.Node.class,Dynamic.Branch.class);
			dynamic = _dynamic;
		}

		public Dynamic getDynamic() { return dynamic; }

		/**
		 * Builds a new identifier from the root and this node on every call rather than caching
		 * one.
		 */
		public Location getLocation() { return new DynamicIdentifier(getRoot(),this,null); }

		protected void modified(boolean structural) { dynamic.childrenModified(); }

		@SuppressWarnings("unchecked")
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();
			while (branch != null && !(branch.getDynamic() instanceof Dynamic_Unit) && !(branch.getDynamic() instanceof Dynamic_Platform) && !(branch.getDynamic() instanceof Dynamic_Map)) branch = branch.getParent();
			return branch;
		}

	}

	protected static class DefaultLeaf extends AbstractLeaf<String,Dynamic.Node,Dynamic.Branch> implements Dynamic.Node {

		private static final long serialVersionUID = 1L;

		private final Dynamic dynamic;

		protected DefaultLeaf(String _name, Dynamic.Branch _parent, Dynamic _dynamic) {
			super(_name,_parent,Dynamic.Node.class);
			dynamic = _dynamic;
		}

		public Dynamic getDynamic() { return dynamic; }

		public Location getLocation() { return new DynamicIdentifier(getRoot(),this,null); }

		@SuppressWarnings("unchecked")
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();
			while (branch != null && branch.getDynamic() instanceof syritec.rdl.Dynamic_Array) branch = branch.getParent();
			return branch;
		}

	}

	private final Dynamic.Node dynamicNode;

	/**
	 * Set by resolveComplete. Nothing clears it, so public resolve runs at most one full
	 * pass.
	 */
	private boolean resolved = false;

	AbstractDynamic(Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode) {
		super(_location,_original);
		dynamicNode = _dynamicNode;
	}

	/**
	 * When no node is supplied, a null initialCapacity makes a leaf and any value makes a branch,
	 * attached under the given dynamic parent.
	 */
	AbstractDynamic(String _name, Dynamic.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode) {
		super(_location,_original);
		if (_dynamicNode == null) {
			if (initialCapacity == null) dynamicNode = new AbstractDynamic.DefaultLeaf(_name,_parent,this);
			else dynamicNode = new AbstractDynamic.DefaultBranch(_name,_parent,initialCapacity,this);
		} else dynamicNode = _dynamicNode;
	}

	/**
	 * Same choice of leaf or branch, but the object hangs from a static parent, so its dynamic
	 * node gets no dynamic parent.
	 */
	AbstractDynamic(String _name, Static.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode) {
		super(_name,_parent,_location,_original);
		if (_dynamicNode == null) {
			if (initialCapacity == null) dynamicNode = new AbstractDynamic.DefaultLeaf(_name,null,this);
			else dynamicNode = new AbstractDynamic.DefaultBranch(_name,null,initialCapacity,this);
		} else dynamicNode = _dynamicNode;
	}

	public String toString() { return getDynamicNode().getLocation().toString(); }

	public Dynamic.Node getDynamicNode() { return dynamicNode; }

	@SuppressWarnings("unchecked")
	void addParameterList(List paramList) {
		if (!(getDynamicNode() instanceof Dynamic.Branch)) throw new UnsupportedOperationException();
		for (Object item : paramList) {
			if (item instanceof Dynamic) {
				Dynamic dynamic = (Dynamic)item;
				dynamic.copy(dynamic.getDynamicNode().getName(),(Dynamic.Branch)getDynamicNode(),dynamic.isOpaque(),dynamic.getLocation(),(Indirect.Branch)dynamic.getIndirectNode(),true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void addParameterConnections(List connList) {
		if (!(getDynamicNode() instanceof Dynamic.Branch)) throw new UnsupportedOperationException();
		int index = 0;
		for (Pair<String,Parameter> pair : (List<Pair<String,Parameter>>)connList) {
			if (pair == null) index++;
			else {
				DynamicIdentifier left = new DynamicIdentifier((Location)null);
				if (pair.a == null) left.add("parameter#" + index);
				else left.add(pair.a);
				new Parameter_Connection(null,(Dynamic.Branch)getDynamicNode(),left,pair.b,pair.b.getLocation(),null);
				index++;
			}
		}
	}

	/**
	 * Walks up the dynamic parents and returns the first dynamic whose indirect root's indirect
	 * has a static node. Returns null if the walk reaches the top without one.
	 */
	public Dynamic getIndirectParent() {
		Dynamic.Node current = getDynamicNode();
		while (current != null) {
			if (current.getDynamic().getIndirectNode() != null) {
				if (current.getDynamic().getIndirectNode().getRoot().getIndirect().getStaticNode() != null) {
					return current.getDynamic();
				}
			}
			current = current.getParent();
		}
		return null;
	}

	/**
	 * Locks the dynamic tree first, then whatever the superclass locks.
	 */
	void lockTree() {
		if (getDynamicNode() != null) getDynamicNode().lockTree();
		super.lockTree();
	}

	/**
	 * The mark set starts with this object's location string. Both finish steps run even after a
	 * failed resolve, and any false from them makes the overall result false.
	 */
	public boolean resolve(Handler handler, Config config, boolean map) {
		if (isResolved()) return true;
		Set<String> markSet = new HashSet<String>();
		markSet.add(getDynamicNode().getLocation().toString());
		ResolveTable resolveTable = new ResolveTable(handler,config,map);
		boolean retVal = resolve(resolveTable,markSet,false,true);
		if (!finish(resolveTable)) retVal = false;
		if (!resolveTable.finish()) retVal = false;
		return retVal;
	}

	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		// The parent is recorded before proxy. If proxy moves this node under another parent, the
		// method returns true at once, without resolving children or marking completion.
		Dynamic.Branch oldParent = getDynamicNode().getParent();
		resolveTable.proxy(this);
		if (getDynamicNode().getParent() != oldParent) return retVal;
		// A callback pass skips the children and only marks completion.
		if (!callback) if (!resolveChildren(resolveTable,markSet,general)) retVal = false;
		resolveComplete(resolveTable,markSet,general);
		return retVal;
	}

	@SuppressWarnings("unchecked")
	final boolean resolveChildren(ResolveTable resolveTable, Set<String> markSet, boolean general) {
		boolean retVal = true;
		if (dynamicNode instanceof Dynamic.Branch) {
			Dynamic.Branch branch = (Dynamic.Branch)dynamicNode;
			// Iterates over a snapshot of the entries, so entries added or removed while children
			// resolve don't affect this loop.
			List<Map.Entry<String,Dynamic.Node>> entryList = new Vector<Map.Entry<String,Dynamic.Node>>(branch.entrySet());
			for (Map.Entry<String,Dynamic.Node> entry : entryList) {
				// An empty key would make charAt(0) throw.
				if (entry.getKey().charAt(0) == '!' && !(entry.getValue().getDynamic() instanceof Parameter)) continue;
				// AbstractDynamic children recurse internally, sharing the same table and mark
				// set. Other dynamics get the public resolve with the table's config and map flag.
				if (entry.getValue().getDynamic() instanceof AbstractDynamic) {
					if (!((AbstractDynamic)entry.getValue().getDynamic()).resolve(resolveTable,markSet,false,general)) retVal = false;
				}
				else if (!entry.getValue().getDynamic().resolve(resolveTable,resolveTable.getConfig(),resolveTable.isMap())) retVal = false;
			}
		}
		// Called once children are done, for leaves as well as branches.
		resolveTable.exists(this);
		return retVal;
	}

	final void resolveComplete(ResolveTable resolveTable, Set<String> markSet, boolean general) {
		// The flag is set before the table's complete call, so isResolved is already true while
		// complete runs.
		resolved = true;
		resolveTable.complete(this,markSet,general);
	}

	@SuppressWarnings("unchecked")
	boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;
		if (dynamicNode instanceof Dynamic.Branch) {
			Dynamic.Branch branch = (Dynamic.Branch)dynamicNode;
			for (Map.Entry<String,Dynamic.Node> entry : branch.entrySet()) {
				if (entry.getKey().startsWith("!") && !(entry.getValue().getDynamic() instanceof Parameter)) continue;
				else if (entry.getValue().getDynamic() instanceof AbstractDynamic) if (!((AbstractDynamic)entry.getValue().getDynamic()).finish(resolveTable)) retVal = false;
			}
		}
		return retVal;
	}

	public boolean isResolved() { return resolved; }

	/**
	 * Always true at this level.
	 */
	public boolean isProxyResolved() { return true; }

	@SuppressWarnings("unchecked")
	void childCopy(AbstractDynamic copy, boolean byValue) {
		if (getDynamicNode() instanceof DefaultBranch) {
			for (Map.Entry<String,Dynamic.Node> entry : ((Dynamic.Branch)getDynamicNode()).entrySet()) entry.getValue().getDynamic().copy(entry.getKey(),((Dynamic.Branch)copy.getDynamicNode()),entry.getValue().getDynamic().isOpaque(),entry.getValue().getDynamic().getLocation(),(Indirect.Branch)entry.getValue().getDynamic().getIndirectNode(),byValue);
		}
		lockTree();
	}

	@SuppressWarnings("unchecked")
	Boolean namedMatch(Dynamic dynamic) {
		Static.Node lStaticNode = null;
		Static.Node rStaticNode = null;
		boolean isAlias = ((this instanceof Port) ? ((Port)this).isAlias() : false);
		if (getIndirectNode() == null || dynamic.getIndirectNode() == null) return null;
		List<Indirect.Node> lIndirectList = getIndirectNode().getRootList();
		List<Indirect.Node> rIndirectList = dynamic.getIndirectNode().getRootList();
		for (int i = lIndirectList.size() - 1; i >= 0; i--) {
			if (lStaticNode == null) if (lIndirectList.get(i).getIndirect().getStaticNode() != null) lStaticNode = lIndirectList.get(i).getIndirect().getStaticNode();
			if (this instanceof Port) {
				if (((Port)lIndirectList.get(i).getIndirect()).isAlias()) isAlias = true;
			}
		}
		for (int i = rIndirectList.size() - 1; i >= 0; i--) {
			if (rStaticNode == null) if (rIndirectList.get(i).getIndirect().getStaticNode() != null) rStaticNode = rIndirectList.get(i).getIndirect().getStaticNode();
			if (dynamic instanceof Port) {
				if (((Port)rIndirectList.get(i).getIndirect()).isAlias()) isAlias = true;
			}
		}
		if (lStaticNode == null || rStaticNode == null) return null;
		if (isAlias) return ((lStaticNode == rStaticNode) ? new Boolean(true) : null);
		else return ((lStaticNode == rStaticNode) ? true : false);
	}

	/**
	 * Dynamics are not opaque unless a subclass says otherwise.
	 */
	public boolean isOpaque() { return false; }

	abstract void addDeclarationList(List declarationList);

}
