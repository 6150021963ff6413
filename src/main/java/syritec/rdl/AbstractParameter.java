/*
 * Presents one parameter as a message that can sit in up to three trees: a dynamic tree through a
 * proxy node, an optional parameter tree, and a terminal tree that exists only for terminal
 * parents. Each constructor builds the proxy and passes it to the AbstractMessage constructor. It
 * builds a leaf when initialCapacity is null and a branch otherwise, for both the proxy and the
 * parameter node. The proxy stores no name and no children of its own. It reads them through
 * whichever of the parameter, message, port or terminal nodes exist. Any change inside a parameter
 * branch reaches the owning parameter through childrenModified.
 */
package syritec.rdl;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.Listener;
import syritec.tree.OrderedHashMap;

abstract class AbstractParameter extends AbstractMessage implements
		Parameter {
	/**
	 * Null when the parameter was built with hasParameter false; otherwise a DefaultLeaf or
	 * DefaultBranch owned by this parameter.
	 */
	private final Parameter.Node	parameterNode;
	/**
	 * Set only by the constructor that takes a Terminal.Branch parent, and null in every other
	 * case.
	 */
	private final Terminal.Node	terminalNode;

	/**
	 * Stands in for the parameter inside a dynamic tree; realParent is non-null only when the
	 * proxy is built with a dynamic parent or moved by setParent to a parent that does not wrap a
	 * Parameter.
	 */
	static class ProxyLeaf implements Dynamic.Node {
		private static final long	serialVersionUID	= 1L;
		protected AbstractParameter	parameter;
		protected Dynamic.Branch	realParent;

		protected ProxyLeaf(final Dynamic.Branch _realParent) {
			realParent = _realParent;
		}

		/**
		 * Must run once the parameter is known, because getName reads through the parameter; with
		 * a realParent it also enters the proxy into that branch under that name.
		 */
		public void setParameter(final AbstractParameter _parameter) {
			parameter = _parameter;
			if (realParent != null) {
				realParent.put(getName(), this);
			}
		}

		public Dynamic getDynamic() {
			return parameter;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot(), this, null);
		}

		/**
		 * Climbs through getParent until a node reports no parent, so the result is the topmost
		 * dynamic node reached.
		 */
		public Dynamic.Node getRoot() {
			if (getParent() == null) {
				return this;
			}
			return getParent().getRoot();
		}

		/**
		 * Lookup order is realParent, then the parent of the parameter node, message node, port
		 * node and terminal node; the first that exists is mapped to its owner's dynamic node and
		 * cast to Dynamic.Branch. Null when none of them has a parent.
		 */
		public Dynamic.Branch getParent() {
			if (realParent != null) {
				return realParent;
			}
			if ((parameter.getParameterNode() != null)
					&& (parameter.getParameterNode().getParent() != null)) {
				return (Dynamic.Branch) parameter.getParameterNode().getParent()
						.getParameter().getDynamicNode();
			}
			if ((parameter.getMessageNode() != null)
					&& (parameter.getMessageNode().getParent() != null)) {
				return (Dynamic.Branch) parameter.getMessageNode().getParent()
						.getMessage().getDynamicNode();
			}
			if ((parameter.getPortNode() != null)
					&& (parameter.getPortNode().getParent() != null)) {
				return (Dynamic.Branch) parameter.getPortNode().getParent().getPort()
						.getDynamicNode();
			}
			if ((parameter.getTerminalNode() != null)
					&& (parameter.getTerminalNode().getParent() != null)) {
				return (Dynamic.Branch) parameter.getTerminalNode().getParent()
						.getTerminal().getDynamicNode();
			}
			return null;
		}

		/**
		 * A parent that wraps a Parameter is followed through the parameter tree, so realParent is
		 * cleared first. Any other parent, or null, detaches from the parameter tree and from the
		 * old realParent, and is held as realParent.
		 */
		public void setParent(final Dynamic.Branch _parent) {
			// Returning early on the same parent avoids removing and re-entering the name and
			// skips the childrenModified call.
			if (getParent() == _parent) {
				return;
			}
			if ((_parent != null)
					&& (_parent.getDynamic() instanceof Parameter)) {
				if (realParent != null) {
					final Dynamic.Branch oldParent = realParent;
					// realParent is nulled before the remove, so getParent no longer answers with
					// the old branch while that branch drops the entry.
					realParent = null;
					oldParent.remove(getName());
				}
				// Requires a parameter node, meaning hasParameter was true at construction; the
				// move happens in the parameter tree, and getParent then finds the new parent
				// there.
				parameter.getParameterNode().setParent(
						(Parameter.Branch) ((Parameter) _parent.getDynamic())
								.getParameterNode());
			} else {
				// Leaves the parameter tree before taking a dynamic parent, because getParent
				// checks realParent first and a stale parameter parent would otherwise come back
				// once realParent is cleared.
				parameter.getParameterNode().setParent(null);
				// The old dynamic parent drops this entry too, unless it already maps the name to
				// another node, as after a put that replaced this proxy.
				if ((realParent != null) && (realParent.get(getName()) == this)) {
					final Dynamic.Branch oldParent = realParent;
					realParent = null;
					oldParent.remove(getName());
				}
				realParent = _parent;
				if (realParent != null) {
					realParent.put(getName(), this);
				}
			}
			// Runs for both branches of the move, so the owner learns of any parent change.
			parameter.childrenModified();
		}

		/**
		 * The first existing node wins, in the order parameter, message, terminal, port; the port
		 * node is used last without a null check, so at least one node must exist.
		 */
		public String getName() {
			if (parameter.getParameterNode() != null) {
				return parameter.getParameterNode().getName();
			}
			if (parameter.getMessageNode() != null) {
				return parameter.getMessageNode().getName();
			}
			if (parameter.getTerminalNode() != null) {
				return parameter.getTerminalNode().getName();
			}
			return parameter.getPortNode().getName();
		}

		/**
		 * Renames every node that exists so they stay in agreement, while getName reads only the
		 * first of them.
		 */
		public void setName(final String _name) {
			if (parameter.getParameterNode() != null) {
				parameter.getParameterNode().setName(_name);
			}
			if (parameter.getMessageNode() != null) {
				parameter.getMessageNode().setName(_name);
			}
			if (parameter.getPortNode() != null) {
				parameter.getPortNode().setName(_name);
			}
			if (parameter.getTerminalNode() != null) {
				parameter.getTerminalNode().setName(_name);
			}
		}

		public boolean isInternal() {
			return false;
		}

		public boolean isLeaf() {
			return true;
		}

		public boolean isRoot() {
			if (getParent() == null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Builds the path that ends at this node, taking the parent's list first and appending
		 * this node. For example, root R with child P and this node X gives [R, P, X] if P's list
		 * follows the same rule. A fresh Vector with capacity 10 and increment 10 starts the list
		 * at the root.
		 */
		@SuppressWarnings("unchecked")
		public List<Dynamic.Node> getRootList() {
			List<Dynamic.Node> retVal;
			if (getParent() != null) {
				retVal = getParent().getRootList();
			} else {
				retVal = new Vector<Dynamic.Node>(10, 10);
			}
			retVal.add(this);
			return retVal;
		}

		/**
		 * Counts the node itself as an ancestor, then asks each parent in turn up to the root.
		 */
		public boolean isAncestor(final Dynamic.Node node) {
			if (this == node) {
				return true;
			}

			if (getParent() == null) {
				return false;
			} else {
				return getParent().isAncestor(node);
			}
		}

		/**
		 * Locks only the parameter tree and does nothing without a parameter node, while isLocked
		 * below reads the parameter node with no null check.
		 */
		public void lockTree() {
			if (parameter.getParameterNode() != null) {
				parameter.getParameterNode().lockTree();
			}
		}

		public boolean isLocked() {
			return parameter.getParameterNode().isLocked();
		}

		/**
		 * Listener registration is not offered on the proxy; both methods throw.
		 */
		public void addListener(final Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException(
					"This might need to be implemented!");
		}

		public boolean removeListener(
				final Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException(
					"This might need to be implemented!");
		}

		/**
		 * Walks up from the direct parent and stops at the first branch whose dynamic is a
		 * Dynamic_Unit, Dynamic_Platform or Dynamic_Map; null when no such ancestor exists.
		 */
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();
			while ((branch != null)
					&& !(branch.getDynamic() instanceof Dynamic_Unit)
					&& !(branch.getDynamic() instanceof Dynamic_Platform)
					&& !(branch.getDynamic() instanceof Dynamic_Map)) {
				branch = branch.getParent();
			}
			return branch;
		}
	}

	/**
	 * A read-only view of the parameter branch's children as dynamic nodes; the getters cast the
	 * parameter node to Parameter.Branch, and every mutator throws, so children change only
	 * through the parameter tree.
	 */
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
		/**
		 * Converts each entry when next is called; remove passes straight through and so deletes
		 * from the parameter tree.
		 */
		private static class IteratorAdapter implements
				Iterator<Map.Entry<String, Dynamic.Node>> {
			private final Iterator<Map.Entry<String, Parameter.Node>> parameterIterator;

			public IteratorAdapter(
					final Iterator<Map.Entry<String, Parameter.Node>> _parameterIterator) {
				parameterIterator = _parameterIterator;
			}

			public Map.Entry<String, Dynamic.Node> next() {
				return adaptEntry(parameterIterator.next());
			}

			public boolean hasNext() {
				return parameterIterator.hasNext();
			}

			public void remove() {
				parameterIterator.remove();
			}
		}

		private static final long	serialVersionUID	= 1L;

		protected ProxyBranch(final Dynamic.Branch _realParent) {
			super(_realParent);
		}

		/**
		 * Looks the key up in the parameter branch and answers with that child parameter's dynamic
		 * node, or null when the key is absent.
		 */
		public Dynamic.Node get(final Object _key) {
			final Parameter.Node parameterNode = ((Parameter.Branch) parameter.getParameterNode())
					.get(_key);
			if (parameterNode == null) {
				return null;
			} else {
				return parameterNode.getParameter().getDynamicNode();
			}
		}

		public Integer getIndex(final String _key) {
			return ((Parameter.Branch) parameter.getParameterNode())
					.getIndex(_key);
		}

		public Dynamic.Node put(final String _key, final Dynamic.Node _value) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Dynamic.Node remove(final Object _key) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public void clear() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public int size() {
			return ((Parameter.Branch) parameter.getParameterNode()).size();
		}

		public boolean isEmpty() {
			return ((Parameter.Branch) parameter.getParameterNode()).isEmpty();
		}

		public Map.Entry<String, Dynamic.Node> get(final int index) {
			return adaptEntry(((Parameter.Branch) parameter.getParameterNode())
					.get(index));
		}

		public Map.Entry<String, Dynamic.Node> firstElement() {
			return adaptEntry(((Parameter.Branch) parameter.getParameterNode())
					.firstElement());
		}

		public Map.Entry<String, Dynamic.Node> lastElement() {
			return adaptEntry(((Parameter.Branch) parameter.getParameterNode())
					.lastElement());
		}

		public boolean containsKey(final Object _key) {
			return ((Parameter.Branch) parameter.getParameterNode())
					.containsKey(_key);
		}

		public boolean containsValue(final Object _value) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public void putAll(
				final Map<? extends String, ? extends Dynamic.Node> _map) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Set<String> keySet() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		public Collection<Dynamic.Node> values() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/**
		 * Returns a live view: size and iteration read the parameter branch each time, so later
		 * changes to that branch show through.
		 */
		public Set<Map.Entry<String, Dynamic.Node>> entrySet() {
			return new SetAdapter((Parameter.Branch) parameter.getParameterNode());
		}

		public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
			return new IteratorAdapter(
					((Parameter.Branch) parameter.getParameterNode())
							.iterator());
		}

		/**
		 * Builds a new entry on every call, carrying the same key and the child parameter's
		 * dynamic node; a null entry stays null.
		 */
		private static Map.Entry<String, Dynamic.Node> adaptEntry(
				final Map.Entry<String, Parameter.Node> entry) {
			if (entry == null) {
				return null;
			} else {
				return new OrderedHashMap.Entry<String, Dynamic.Node>(entry.getKey(),
						entry.getValue().getParameter().getDynamicNode(), null);
			}
		}

		private static class SetAdapter extends
				AbstractSet<Map.Entry<String, Dynamic.Node>> {
			private final Parameter.Branch parameterBranch;

			public SetAdapter(final Parameter.Branch _parameterBranch) {
				parameterBranch = _parameterBranch;
			}

			public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
				return new IteratorAdapter(parameterBranch.iterator());
			}

			public int size() {
				return parameterBranch.size();
			}
		}
	}

	/**
	 * Node of the parameter tree for a parameter with children; every change, structural or not,
	 * is forwarded to the owning parameter's childrenModified.
	 */
	static class DefaultBranch extends
			AbstractBranch<String, Parameter.Node, Parameter.Branch> implements Parameter.Branch {
		private static final long			serialVersionUID	= 1L;
		private final AbstractParameter	parameter;

		@SuppressWarnings("unchecked")
		protected DefaultBranch(final String _name, final Parameter.Branch _parent,
				final Integer initialCapacity, final AbstractParameter _parameter) {
			super(_name, _parent, initialCapacity, Parameter.Node.class, Parameter.Branch.class);
			parameter = _parameter;
		}

		public Parameter getParameter() {
			return parameter;
		}

		/**
		 * Identifies this node by the dynamic node of the parameter at the parameter-tree root,
		 * together with this parameter's dynamic node.
		 */
		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getParameter()
					.getDynamicNode(), parameter.getDynamicNode(), null);
		}

		protected void modified(final boolean structural) {
			parameter.childrenModified();
		}
	}

	/**
	 * Node of the parameter tree for a parameter without children; its location is built the same
	 * way as DefaultBranch's.
	 */
	static class DefaultLeaf extends
			AbstractLeaf<String, Parameter.Node, Parameter.Branch> implements Parameter.Node {
		private static final long	serialVersionUID	= 1L;
		private final Parameter	parameter;

		protected DefaultLeaf(final String _name, final Parameter.Branch _parent,
				final Parameter _parameter) {
			super(_name, _parent, Parameter.Node.class);
			parameter = _parameter;
		}

		public Parameter getParameter() {
			return parameter;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getParameter()
					.getDynamicNode(), parameter.getDynamicNode(), null);
		}
	}

	/**
	 * For a terminal parent, the message part gets no parent, the terminal leaf is linked under
	 * _parent, and any parameter node starts as a root.
	 */
	AbstractParameter(final String _name, final Terminal.Branch _parent,
			final Integer initialCapacity, final Location _location,
			final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, null, false, null, _location, _original,
				(initialCapacity == null) ? new ProxyLeaf(null)
						: new ProxyBranch(null), false);
		terminalNode = new AbstractTerminal.DefaultLeaf(_name, _parent, this);
		if (hasParameter) {
			if (initialCapacity == null) {
				parameterNode = new DefaultLeaf(_name, null, this);
			} else {
				parameterNode = new DefaultBranch(_name, null,
						initialCapacity, this);
			}
		} else {
			parameterNode = null;
		}
	}

	/**
	 * For a parameter parent, only the parameter node is linked under _parent; no terminal node
	 * exists, so getName falls back to the parameter node.
	 */
	AbstractParameter(final String _name, final Parameter.Branch _parent,
			final Integer initialCapacity, final Location _location,
			final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, null, false, null, _location, _original,
				(initialCapacity == null) ? new ProxyLeaf(null)
						: new ProxyBranch(null), false);
		terminalNode = null;
		if (hasParameter) {
			if (initialCapacity == null) {
				parameterNode = new DefaultLeaf(_name, _parent, this);
			} else {
				parameterNode = new DefaultBranch(_name, _parent,
						initialCapacity, this);
			}
		} else {
			parameterNode = null;
		}
	}

	/**
	 * For a message parent, the message part takes _parent, and the parameter node, if any, starts
	 * as a root.
	 */
	AbstractParameter(final String _name, final Message.Branch _parent,
			final Integer initialCapacity, final Location _location,
			final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, null, _location, _original,
				(initialCapacity == null) ? new ProxyLeaf(null)
						: new ProxyBranch(null), true);
		terminalNode = null;
		if (hasParameter) {
			if (initialCapacity == null) {
				parameterNode = new DefaultLeaf(_name, null, this);
			} else {
				parameterNode = new DefaultBranch(_name, null,
						initialCapacity, this);
			}
		} else {
			parameterNode = null;
		}
	}

	/**
	 * For a port parent, a different AbstractMessage constructor is used, with an extra null
	 * argument, and the parameter node starts as a root.
	 */
	AbstractParameter(final String _name, final Port.Branch _parent,
			final Integer initialCapacity, final Location _location,
			final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, null, _location, _original,
				(initialCapacity == null) ? new ProxyLeaf(null)
						: new ProxyBranch(null), null, false);
		terminalNode = null;
		if (hasParameter) {
			if (initialCapacity == null) {
				parameterNode = new DefaultLeaf(_name, null, this);
			} else {
				parameterNode = new DefaultBranch(_name, null,
						initialCapacity, this);
			}
		} else {
			parameterNode = null;
		}
	}

	/**
	 * Only a dynamic parent reaches the proxy as its realParent, and only here is initialCapacity
	 * passed on to the superclass.
	 */
	AbstractParameter(final String _name, final Dynamic.Branch _parent,
			final Integer initialCapacity, final Location _location,
			final Indirect.Branch _original, final boolean hasParameter) {
		super(_name, _parent, false, initialCapacity, _location, _original,
				(initialCapacity == null) ? new ProxyLeaf(_parent)
						: new ProxyBranch(_parent), null, false);
		terminalNode = null;
		if (hasParameter) {
			if (initialCapacity == null) {
				parameterNode = new DefaultLeaf(_name, null, this);
			} else {
				parameterNode = new DefaultBranch(_name, null,
						initialCapacity, this);
			}
		} else {
			parameterNode = null;
		}
	}

	public Parameter.Node getParameterNode() {
		return parameterNode;
	}

	public Terminal.Node getTerminalNode() {
		return terminalNode;
	}

	public Terminal.Actual getTerminalActual() {
		return null;
	}

	/**
	 * Copying is not available at this level and throws; childCopy below carries the shared part
	 * of a copy.
	 */
	public Parameter copy(final String _name, final Static.Branch _parent,
			final boolean _isAlias, final boolean isOpaque, final Location _location,
			final Indirect.Branch _original, final boolean byValue) {
		throw new UnsupportedOperationException();
	}

	public void addDeclarationList(final List declList) {
		throw new UnsupportedOperationException();
	}

	public void addParameterList(final List paramList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copies each terminal child into the copy's terminal node and each parameter child into the
	 * copy's parameter node, then lets the superclass copy its children. The copy must have branch
	 * nodes wherever this object does, because the targets are cast to branch types. Each child
	 * keeps its key, location and indirect node, and byValue is passed through.
	 */
	protected void childCopy(final AbstractParameter copy, final boolean byValue) {
		if (getTerminalNode() instanceof Terminal.Branch) {
			for (final Map.Entry<String, Terminal.Node> entry : (Terminal.Branch) getTerminalNode()) {
				entry.getValue()
				.getTerminal()
						.copy(entry.getKey(),
								(Terminal.Branch) copy.getTerminalNode(),
								entry.getValue().getTerminal().isOpaque(),
								entry.getValue().getTerminal().getLocation(),
								(Indirect.Branch) entry.getValue().getTerminal()
										.getIndirectNode(), byValue);
			}
		}
		if (getParameterNode() instanceof Parameter.Branch) {
			for (final Map.Entry<String, Parameter.Node> entry : (Parameter.Branch) getParameterNode()) {
				final Parameter parameter = entry.getValue().getParameter();
				parameter.copy(entry.getKey(),
						(Parameter.Branch) copy.getParameterNode(),
						parameter.getLocation(),
						(Indirect.Branch) parameter.getIndirectNode(), byValue);
			}
		}
		super.childCopy(copy, byValue);
	}

	public boolean isOpaque() {
		return false;
	}
}
