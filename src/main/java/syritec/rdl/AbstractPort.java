package syritec.rdl;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.Listener;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;
import syritec.util.Triple;

/**
 * This is the common abstract type for Port types.
 *
 * <p> Ports represent the logical/design connection points in RDL models. Therefore, a
 * Port is an abstract entity with two parts.  One is the simple Port hierarchy part
 * whose hierarchy closely matches the Static Model (similar to how a normal source code
 * symbol table hierarchy tracks scoping of static source code).  The other is the
 * Port Actual part which contains, among other things, any connection information.</p>
 */
abstract class AbstractPort extends AbstractDynamic implements Port {

	/**
	 * DefaultBranch is the default implementation of Port.Branch.
	 */
	static class DefaultBranch extends AbstractBranch<String,Port.Node,Port.Branch>
		implements Port.Branch {
		private static final long serialVersionUID = 1L;

		private final AbstractPort port;

		protected DefaultBranch(String _name, Port.Branch _parent, Integer initialCapacity,
							 AbstractPort _port) {
			super(_name, _parent, initialCapacity, Port.Node.class, Port.Branch.class);
			port = _port;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getPort().getDynamicNode(),
										 port.getDynamicNode(), null);
		}

		public Port getPort() {
			return port;
		}

		/**
		 * Notifies parent AbstractPort that a port node has been modified anywhere under
		 * this Branch.  This is then propagated up to the node state of AbstractPort.
		 */
		@Override
		protected void modified(boolean structural) {
			port.childrenModified();
		}
	}

	/**
	 * DefaultLeaf is the default implementation of Port.Node.
	 */
	static class DefaultLeaf extends AbstractLeaf<String,Port.Node,Port.Branch>
		implements Port.Node {
		private static final long serialVersionUID = 1L;

		private final Port port;

		protected DefaultLeaf(String _name, Port.Branch _parent, Port _port) {
			super(_name, _parent, Port.Node.class);
			port = _port;
		}

		public Location getLocation() {
			return new DynamicIdentifier(getRoot().getPort().getDynamicNode(),
										 port.getDynamicNode(), null);
		}

		public Port getPort() {
			return port;
		}
	}

    /**
     * ProxyLeaf is an implementation of Dynamic.Node which wraps a Port.
     */
	static class ProxyLeaf implements Dynamic.Node {
        private static final long serialVersionUID = 1L;
		protected AbstractPort port;
		protected Dynamic.Branch realParent;

		protected ProxyLeaf(Dynamic.Branch _realParent) {
			realParent = _realParent;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#addListener(syritec.tree.Listener)
		 */
		public void addListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}

		/**
		 * Climbs past proxy and port levels to the nearest unit, platform or map. Returns null if
		 * none is found.
		 */
		public Dynamic.Branch getConcreteParent() {
			Dynamic.Branch branch = getParent();

			while ((branch != null) &&
				(!(branch.getDynamic() instanceof Dynamic_Unit)) &&
				(!(branch.getDynamic() instanceof Dynamic_Platform)) &&
				(!(branch.getDynamic() instanceof Dynamic_Map))) {
					branch = branch.getParent();
			}
			return branch;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#getDynamic()
		 */
		public Dynamic getDynamic() {
			return port;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#getLocation()
		 */
		public Location getLocation() {
			return new DynamicIdentifier(getRoot(), this, null);
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#getName()
		 */
		public String getName() {
			return port.getPortNode().getName();
		}

		/**
		 * realParent takes precedence. Without it, the parent is the dynamic node of the enclosing
		 * port's owner.
		 */
		public Dynamic.Branch getParent() {
			if (realParent != null) {
				return realParent;
			}
			else if (port.getPortNode().getParent() != null) {
				return
					(Dynamic.Branch)port.getPortNode().getParent().getPort().getDynamicNode();
			}
			else
				return null;
		}

		public Dynamic.Node getRoot() {
			if (getParent() == null)
				return this;
			else
				return getParent().getRoot();
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#getRootList()
		 */
		public List<Dynamic.Node> getRootList() {
			List<Dynamic.Node> retVal;

			if (getParent() != null)
				retVal = getParent().getRootList();
			else
				retVal = new Vector<Dynamic.Node>(10, 10);
			retVal.add(this);
			return retVal;
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Node#isAncestor(syritec.tree.Node)
		 */
		public boolean isAncestor(Dynamic.Node node) {
			if (this == node)
				return true;
			else if (getParent() == null)
				return false;
			else
				return getParent().isAncestor(node);
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#isInternal()
		 */
		public boolean isInternal() {
			return false;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#isLeaf()
		 */
		public boolean isLeaf() {
			return true;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#isLocked()
		 */
		public boolean isLocked() {
			return port.getPortNode().isLocked();
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Node#isRoot()
		 */
		public boolean isRoot() {
			if (getParent() == null)
				return true;
			else
				return false;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#lockTree()
		 */
		public void lockTree() {
			port.getPortNode().lockTree();
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#removeListener(syritec.tree.Listener)
		 */
		public boolean removeListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
			throw new UnsupportedOperationException("This might need to be implemented!");
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#setName(java.lang.String)
		 */
		public void setName(String _name) {
			port.getPortNode().setName(_name);
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Dynamic.Node#setParent(syritec.rdl.Dynamic.Branch)
		 */
		public void setParent(Dynamic.Branch _parent) {
			if (getParent() == _parent)
				return;

			// Under a port parent the link is kept in the port tree. Under any other parent it is
			// kept in realParent, and the port tree is detached.
			if ((_parent != null) && (_parent.getDynamic() instanceof Port)) {
				if (realParent != null) {
					Dynamic.Branch oldParent = realParent;
					// realParent is cleared before the old parent removes this entry. If the
					// removal calls back into setParent, the identity check then stops it from
					// recursing.
					realParent = null; // May cause infinite loop otherwise
					oldParent.remove(getName());
				}
				port.getPortNode().setParent(
					(Port.Branch)((Port)_parent.getDynamic()).getPortNode());
			}
			else {
				port.getPortNode().setParent(null);
				// The old real parent drops this entry too, unless it already maps the name to
				// another node, as after a put that replaced this proxy.
				if ((realParent != null) && (realParent.get(getName()) == this)) {
					Dynamic.Branch oldParent = realParent;
					realParent = null;
					oldParent.remove(getName());
				}
				realParent = _parent;
				if (realParent != null)
					realParent.put(getName(), this);
			}
			// Every reparenting notifies the port, so cached state above it is refreshed.
			port.childrenModified();
		}

		/**
		 * setPort sets the wrapped port and registers this proxy with the real parent,
		 * if any.
		 */
		public void setPort(AbstractPort _port) {
			port = _port;
			if (realParent != null)
				realParent.put(getName(), this);
		}
	}

	/**
	 * ProxyBranch is an implementation of Dynamic.Node which wraps a proxy Port.
	 */
	@SuppressWarnings("unchecked")
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
        private static final long serialVersionUID = 1L;

		private static class IteratorAdapter
			implements Iterator<Map.Entry<String,Dynamic.Node>> {

			private final Iterator<Map.Entry<String,Port.Node>> portIterator;

			public IteratorAdapter(Iterator<Map.Entry<String,Port.Node>> _portIterator) {
				portIterator = _portIterator;
			}

			/* (non-Javadoc)
			 * @see java.util.Iterator#hasNext()
			 */
			public boolean hasNext() {
				return portIterator.hasNext();
			}

			/* (non-Javadoc)
			 * @see java.util.Iterator#next()
			 */
			public Map.Entry<String,Dynamic.Node> next() {
				return adaptEntry(portIterator.next());
			}

			/* (non-Javadoc)
			 * @see java.util.Iterator#remove()
			 */
			public void remove() {
				portIterator.remove();
			}
		}

		private static class SetAdapter
			extends AbstractSet<Map.Entry<String,Dynamic.Node>> {

			public SetAdapter(Port.Branch _portBranch) {
				portBranch = _portBranch;
			}

			/* (non-Javadoc)
			 * @see java.util.AbstractCollection#iterator()
			 */
			@Override
			public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
				return new IteratorAdapter(portBranch.iterator());
			}

			/* (non-Javadoc)
			 * @see java.util.AbstractCollection#size()
			 */
			@Override
			public int size() {
				return portBranch.size();
			}

			private final Port.Branch portBranch;

		}

		private static Map.Entry<String,Dynamic.Node> adaptEntry(Map.Entry<String,Port.Node>
													entry) {
			if (entry == null)
				return null;

			// Each Port.Node value is replaced by the dynamic node of its port, so callers see
			// Dynamic.Node values while the children live in the port tree.
			return new OrderedHashMap.Entry<String, Dynamic.Node>(entry.getKey(),
							entry.getValue().getPort().getDynamicNode(), null);
		}

		protected ProxyBranch(Dynamic.Branch _realParent) {
			super(_realParent);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#clear()
		 */
		public void clear() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsKey(java.lang.Object)
		 */
		public boolean containsKey(Object _key) {
			return ((Port.Branch)port.getPortNode()).containsKey(_key);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsValue(java.lang.Object)
		 */
		public boolean containsValue(Object _value) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/* (non-Javadoc)
		 * @see java.util.Map#entrySet()
		 */
		public Set<Map.Entry<String, Dynamic.Node>> entrySet() {
			return new SetAdapter((Port.Branch)port.getPortNode());
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Branch#firstElement()
		 */
		public Map.Entry<String, Dynamic.Node> firstElement() {
			return adaptEntry(((Port.Branch)port.getPortNode()).firstElement());
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Branch#get(int)
		 */
		public Map.Entry<String, Dynamic.Node> get(int index) {
			return adaptEntry(((Port.Branch)port.getPortNode()).get(index));
		}

		/* (non-Javadoc)
		 * @see java.util.Map#get(java.lang.Object)
		 */
		public Dynamic.Node get(Object _key) {
			Port.Node portNode =
				((Port.Branch)port.getPortNode()).get(_key);
			if (portNode == null)
				return null;

			return portNode.getPort().getDynamicNode();
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Branch#getIndex(java.lang.String)
		 */
		public Integer getIndex(String _key) {
			return ((Port.Branch)port.getPortNode()).getIndex(_key);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#isEmpty()
		 */
		public boolean isEmpty() {
			return ((Port.Branch)port.getPortNode()).isEmpty();
		}

		/* (non-Javadoc)
		 * @see java.lang.Iterable#iterator()
		 */
		public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
			return new IteratorAdapter(((Port.Branch)port.getPortNode()).iterator());
		}

		/* (non-Javadoc)
		 * @see java.util.Map#keySet()
		 */
		public Set<String> keySet() {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/* (non-Javadoc)
		 * @see syritec.tree.Branch#lastElement()
		 */
		public Map.Entry<String, Dynamic.Node> lastElement() {
			return adaptEntry(((Port.Branch)port.getPortNode()).lastElement());
		}

		/* (non-Javadoc)
		 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
		 */
		public Dynamic.Node put(String _key, Dynamic.Node _value) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/* (non-Javadoc)
		 * @see java.util.Map#putAll(java.util.Map)
		 */
		public void putAll(Map<? extends String, ? extends Dynamic.Node> _map) {
			throw new UnsupportedOperationException("Method not implemented");
		}

		/* (non-Javadoc)
		 * @see java.util.Map#remove(java.lang.Object)
		 */
		public Dynamic.Node remove(Object _key) {
			throw new UnsupportedOperationException("Method not implemented");
		}
		/* (non-Javadoc)
		 * @see java.util.Map#size()
		 */
		public int size() {
			return ((Port.Branch)port.getPortNode()).size();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#values()
		 */
		public Collection<Dynamic.Node> values() {
			throw new UnsupportedOperationException("Method not implemented");
		}
	}

	/**
	 * DefaultActual contains the portion of the port/channel connection logic
	 * for a hierarchy.
	 */
	abstract static class DefaultActual implements Port.Actual {
		private boolean isCovariant;
		private boolean isOptional;
		protected AbstractPort port;

		protected Dynamic_Channel sourceChannel = null;
		protected Dynamic_Channel destinationChannel = null;
		protected End2EndChannel end2EndChannel = null;

		protected Terminal terminal = null;

		protected List<DynamicIdentifier> connectionList =
			new Vector<DynamicIdentifier>(1);

		/**
		 * Creates a new DefaultActual with the given directionality and optional state.
		 */
		public DefaultActual(boolean _isCovariant, boolean _isOptional) {
			isCovariant = _isCovariant;
			isOptional = _isOptional;
		}


		/**
		 * childrenConnected is used to determine whether the ports contained by this
		 * Actual branch have been connected in a meaningful way.
		 */
		abstract boolean childrenConnected();

		/**
		 * Connects a channel to this port as source or destination.  Extra connections
		 * are collected and reported by finish().  Returns null on a direction mismatch.
		 */
		Boolean connect(Boolean isSource, Dynamic_Channel channel,
						DynamicIdentifier channelID,
						Location connLocation,
						Handler handler) {
			Dynamic_Unit unit = getUnit();
			boolean channelBelow =
				channel.getDynamicNode().getRootList().contains(unit.getDynamicNode());
			boolean isLeafUnit = unit.isLeafUnit();
            // The port is a source when exactly one of two things holds: the channel lies inside
            // this unit, or the port is an input. An input wired to an inner channel therefore
            // drives it, and so does an output wired to an outer one.
            boolean localSource = channelBelow ^ isInput();

			// A null isSource skips the direction check. Otherwise the caller's expected direction
			// must agree with the derived one.
			if ((isSource != null) && (isSource.booleanValue() != localSource)) {
				handler.log(new DefaultMessage(port.getDynamicNode().getLocation(),
									new UnresolvedMessageClass("PortDirFail"),
									connLocation));
				return null;
			}

			if (localSource) {
				// Only the first channel in each direction is kept. Later ones go to
				// connectionList and are reported by finish(). A leaf unit's output never takes a
				// source channel here, and an input never takes a destination channel.
				if ((sourceChannel == null) && ((!isLeafUnit) || (!isOutput())))
					sourceChannel = channel;
				else
					connectionList.add(channelID);
			}
			else {
				if ((destinationChannel == null) && ((!isLeafUnit) || (!isInput())))
					destinationChannel = channel;
				else
					connectionList.add(channelID);
			}
			return localSource;
		}

		/**
		 * copyConnections copies the connections of another actual to this one.
		 * Unlike connect() above, no sanity check is done here.
		 */
		void copyConnections(DefaultActual other) {
			sourceChannel = other.sourceChannel;
			destinationChannel = other.destinationChannel;
			// The copied channels are redirected to this port: a source channel feeds this port as
			// its destination, and a destination channel takes it as its source.
			if (sourceChannel != null)
				sourceChannel.setDestination(port);
			if (destinationChannel != null)
				destinationChannel.setSource(port);
			// The list object itself is shared with the other actual, not copied.
			connectionList = other.connectionList;
		}

		/**
		 * finish evaluates the connection state of this Port.Actual, logging any
		 * problem found.  Returns false if a problem was encountered.
		 */
		boolean finish(ResolveTable resolveTable) {
			Dynamic.Node root = port.getDynamicNode().getRoot();
			Dynamic_Unit unit = (isLeafPort() ? getUnit() : null);
			boolean retVal = true;
			boolean reportConnections = false;
            boolean isLeafUnit = false;

            if (unit != null)
                isLeafUnit = unit.isLeafUnit();

			// A port may only sit directly under a unit or another port.
			if ((port.getDynamicNode().getParent() != null) &&
				(!(port.getDynamicNode().getParent().getDynamic() instanceof
					Dynamic_Unit)) &&
				(!(port.getDynamicNode().getParent().getDynamic() instanceof Port))) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PluginInconsistentParentClass"),
						port.getDynamicNode().getParent().getDynamic().getClass()));
					retVal = false;
			}

			if (sourceChannel != null) {
				// A channel from a different root tree signals an inconsistent model.
				if (sourceChannel.getDynamicNode().getRoot() != root) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PluginInconsistentPort"),
						sourceChannel.getLocation(), root.getLocation()));
					retVal = false;
				}
				else if (isLeafUnit && isOutput()) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortLeafSource"),
						sourceChannel.getDynamicNode().getLocation()));
					retVal = false;
				}
				else if (isLeafPort() &&
					(sourceChannel.getSource() != null)) {
					End2EndChannel.connect(sourceChannel.getSource(),
										   port,
										   resolveTable,
										   sourceChannel.getDynamicNode().getLocation());
				}
			}
			else if (unit != null) {
				// When no channel was attached directly, this port inherits one from the nearest
				// ancestor port. That is only allowed for a leaf port, and never for a source on
				// an output of a leaf unit.
				Triple<DynamicIdentifier, Dynamic_Channel, Port> sourceParentTriple =
					getParent(true);

				if ((sourceParentTriple != null) && (sourceParentTriple.c != null)) {
					if (isLeafUnit && isOutput()) {
						resolveTable.log(new DefaultMessage(
							port.getDynamicNode().getLocation(),
							new UnresolvedMessageClass("PortLeafSource"),
							sourceParentTriple.b.getDynamicNode().getLocation()));
						retVal = false;
					}
					else if (isLeafPort()) {
						sourceChannel = sourceParentTriple.b;
						// The path found by getParent() is resolved against the port at the
						// channel's far end, giving the matching leaf there. It may not exist, in
						// which case no end-to-end link is made.
						sourceParentTriple.a.setBase(
							sourceParentTriple.c.getDynamicNode());
						Dynamic.Node node = sourceParentTriple.a.get();
						if (node != null)
							End2EndChannel.connect((Port)node.getDynamic(),
											   	   port,
												   resolveTable,
												   sourceChannel.getDynamicNode()
																   .getLocation());
					}
				}
				else if (((!isLeafUnit) || (isInput())) && (!isTotalOptional()) &&
						 resolveTable.isMap()) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortNoSource")));
					reportConnections = true;
				}
			}

			if (destinationChannel != null) {
				if (destinationChannel.getDynamicNode().getRoot() != root) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PluginInconsistentPort"),
						destinationChannel.getLocation(), root.getLocation()));
					retVal = false;
				}
				else if (isLeafUnit && isInput()) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortLeafDestination"),
						destinationChannel.getDynamicNode().getLocation()));
					retVal = false;
				}
				else if (isLeafPort() &&
					(destinationChannel.getDestination() != null)) {
					End2EndChannel.connect(port,
										   destinationChannel.getDestination(),
										   resolveTable,
										   destinationChannel.getDynamicNode()
														   	 .getLocation());
				}
			}
			else if (unit != null) {
				Triple<DynamicIdentifier, Dynamic_Channel, Port> destinationParentTriple =
					getParent(false);

				// Mirrors the source case above, with input and output swapped.
				if ((destinationParentTriple != null) &&
					(destinationParentTriple.c != null)) {
					if (isLeafUnit && isInput()) {
						resolveTable.log(new DefaultMessage(
							port.getDynamicNode().getLocation(),
							new UnresolvedMessageClass("PortLeafDestination"),
							destinationParentTriple.b.getDynamicNode().getLocation()));
						retVal = false;
					}
					else if (isLeafPort()) {
						destinationChannel = destinationParentTriple.b;
						destinationParentTriple.a.setBase(
							destinationParentTriple.c.getDynamicNode());
						Dynamic.Node node = destinationParentTriple.a.get();
						if (node != null)
							End2EndChannel.connect(port,
											   	   (Port)node.getDynamic(),
												   resolveTable,
												   destinationChannel.getDynamicNode()
															   		 .getLocation());
					}
				}
				else if (((!isLeafUnit) || (isOutput())) && (!isTotalOptional()) &&
						 resolveTable.isMap()) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortNoDestination")));
					reportConnections = true;
				}
			}

			// Any extra channels recorded by connect() mean this port has more than one connection
			// in a direction.
			if ((connectionList != null) && (connectionList.size() > 0)) {
				resolveTable.log(new DefaultMessage(
					port.getDynamicNode().getLocation(),
					new UnresolvedMessageClass("PortTooManyConn"),
					connectionList.size()));
				reportConnections = true;
			}

			// Once any connection problem is found, every channel attached to this port is listed,
			// giving the user the full picture.
			if (reportConnections) {
				retVal = false;
				if (sourceChannel != null) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortReportSource"),
						sourceChannel.getDynamicNode().getLocation()));
				}
				if (destinationChannel != null) {
					resolveTable.log(new DefaultMessage(
						port.getDynamicNode().getLocation(),
						new UnresolvedMessageClass("PortReportDestination"),
						destinationChannel.getDynamicNode().getLocation()));
				}
				if (connectionList != null) {
					for (DynamicIdentifier connection : connectionList) {
						resolveTable.log(new DefaultMessage(
							port.getDynamicNode().getLocation(),
							new UnresolvedMessageClass("PortReportExtra"),
							connection.get().getLocation()));
					}
				}
			}

			// The list is dropped once reported, so a second finish() call cannot report the same
			// extra connections again.
			connectionList = null;
			return retVal;
		}

		public DynamicIdentifier getChannelName(boolean source) {
			// The channel sits outside the unit when the source flag and the output flag differ.
			// An output's destination or an input's source is named from the enclosing unit.
			boolean outside = source ^ isOutput();
			Dynamic.Branch unit = (Dynamic.Branch)getUnit().getDynamicNode();

			if (outside) {
				unit = unit.getParent();
				while ((unit != null) &&
					   (!(unit.getDynamic() instanceof Dynamic_Unit)))
					unit = unit.getParent();
				// Returns null when no enclosing unit exists above this unit.
				if (unit == null)
					return null;
			}
			Triple<DynamicIdentifier, Dynamic_Channel, Port> fieldTriple =
				getParent(source);
			if (fieldTriple == null)
				return null;

			DynamicIdentifier retVal =
				new DynamicIdentifier(unit, fieldTriple.b.getDynamicNode(), null);
			if (fieldTriple.a.size() > 0)
				retVal.addAll(fieldTriple.a);
			return retVal;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Port.Actual#getEnd2EndChannel()
		 */
		public End2EndChannel getEnd2EndChannel() {
			return end2EndChannel;
		}

		/**
		 * Walks up through enclosing ports until one holds a matching channel. Returns the path
		 * below that ancestor, the channel, and the port at the channel's other end. Returns null
		 * if a non-port node or the root is reached first.
		 */
		Triple<DynamicIdentifier, Dynamic_Channel, Port> getParent(boolean source) {
			Dynamic.Node current = port.getDynamicNode();
			DynamicIdentifier retVal = new DynamicIdentifier((Location)null);

			while ((current != null) && (current.getDynamic() instanceof Port)) {
				DefaultActual currentActual =
					((DefaultActual)((Port)current.getDynamic()).getPortActual());
				Dynamic_Channel channel = source ? currentActual.sourceChannel :
												   currentActual.destinationChannel;

				// A channel only counts when its far end points back at this exact level. For
				// source lookups the level must be the channel's destination, and for destination
				// lookups its source. Otherwise the walk continues upward.
				if ((channel != null) &&
					((source ? channel.getDestination() : channel.getSource()) ==
					 current.getDynamic())) {
					retVal.setBase(current);
					return new Triple<DynamicIdentifier,Dynamic_Channel,Port>(
						retVal, channel, (source ? channel.getSource() :
												   channel.getDestination()));
				}
				// The name of each level passed is put in front, so the returned identifier leads
				// from the matching ancestor back down to this port.
				retVal.add(0, current.getName());
				current = current.getParent();
				// Crossing a port that is not covariant flips the sense of the lookup: a source of
				// the child is a destination at the parent. For example, source=true and a
				// non-covariant parent give source=false one level up.
				source ^= !currentActual.isCovariant();
			}
			return null;
		}

		public Terminal getTerminal() {
			if (terminal != null)
				return terminal;
			Port.Node current = port.getPortNode();
			if ((current != null) && (current.getParent() != null))
				return current.getParent().getPort().getPortActual().getTerminal();
			else
				return null;
		}

		/**
		 * Returns the Unit which contains this port
		 */
		public Dynamic_Unit getUnit() {
			// The unit is the dynamic parent of the root port. Any other parent type yields null.
			Dynamic.Node dynNode =
				port.getPortNode().getRoot().getPort().getDynamicNode();

			if (dynNode == null)
				return null;
			else
				dynNode = dynNode.getParent();
			if (dynNode == null)
				return null;
			else if (dynNode.getDynamic() instanceof Dynamic_Unit)
				return (Dynamic_Unit) dynNode.getDynamic();
			else
				return null;
		}

		/**
		 * Returns the state of connectivity for this port.  If true, then this port has
		 * an end to end channel with at least two entries whose source and destination
		 * both belong to leaf units.
		 */
		public boolean isConnected() {
			// Fewer than two entries means no end-to-end path exists yet.
			if ((end2EndChannel == null) || (end2EndChannel.size() < 2))
				return false;
			else if ((!end2EndChannel.getSource().getPortActual().
					 getUnit().isLeafUnit()) ||
					 (!end2EndChannel.getDestination().getPortActual().
							 getUnit().isLeafUnit()))
				return false;
			else
				return true;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Port.Actual#isCovariant()
		 */
		public boolean isCovariant() {
			return isCovariant;
		}

		/**
		 * Sets the directionality of this port.
		 */
		public void setCovariant(boolean _isCovariant) {
			isCovariant = _isCovariant;
		}

		// TODO This needs to investigate the algorithm
		public boolean isInput() {
			return !isTotalCovariant();
		}

		/**
		 * isLeafPort tells whether this is the first port above a leaf unit.  The
		 * default state is false.
		 */
		public boolean isLeafPort() {
			return false;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Port.Actual#isOptional()
		 */
		public boolean isOptional() {
			return isOptional;
		}

		// TODO This needs to investigate the algorithm
		public boolean isOutput() {
			return isTotalCovariant();
		}

		public boolean isRootPort() {
			// The parent node is a wrapper; the unit is its dynamic object.
			Dynamic.Branch parent = port.getDynamicNode().getParent();
			return (parent != null) && (parent.getDynamic() instanceof Dynamic_Unit);
		}

		/**
		 * Walks up all instance ports above this port and calculates whether
		 * this port is input or output.
		 */
		public boolean isTotalCovariant() {
			// Starts as output and toggles once per non-covariant port from the root down to this
			// one, this port included. For example, two non-covariant levels leave it an output,
			// while one makes it an input.
			boolean isOutput = true;
			if (port.getPortNode() != null) {
				List<Port.Node> nodeList = port.getPortNode().getRootList();
				for (Port.Node node : nodeList)
					isOutput ^= !node.getPort().getPortActual().isCovariant();
				return isOutput;
			}
			else
				return isCovariant();
		}

		/**
		 * isTotalOptional walks up the parents of a port and returns true if
		 * any parent is optional or a union.
		 */
		public boolean isTotalOptional() {
			boolean isOptional = isOptional();

			// If getRootList returns a shared list, the remove() call would change it; this relies
			// on the list being a fresh one.
			if ((!isOptional) && (port.getPortNode() != null)) {
				List<Port.Node> nodeList = port.getPortNode().getRootList();
				// The last root-list entry is this port itself, whose own flag was already read.
				// Only ancestors are checked after it is dropped.
				nodeList.remove(nodeList.size() - 1);
				for (Port.Node node : nodeList) {
					if ((node.getPort().getPortActual().isOptional()) ||
						(node.getPort() instanceof Port_Union)) {
						isOptional = true;
						break;
					}
				}
			}
			return isOptional;
		}

		/* (non-Javadoc)
		 * @see syritec.rdl.Port.Actual#setOptional(boolean)
		 */
		public void setOptional(boolean _isOptional) {
			isOptional = _isOptional;
		}

		protected void setPort(AbstractPort _port) {
			port = _port;
		}

		void setTerminal(Terminal _terminal) {
			terminal = _terminal;
		}
	}

    protected List<Pair<String,Location>> duplicateMembers = null;
	private final Port.Node portNode;
	private final Port.Actual portActual;
	private final boolean isAlias;
	private boolean opaque;

	/**
	 * Creates a port under a Dynamic parent.
	 */
	AbstractPort(String _name, Dynamic.Branch _parent, boolean _isOpaque,
		Integer initialCapacity, Location _location, Indirect.Branch _original,
		Dynamic.Node _dynamicNode, boolean hasPort, Port.Actual _portActual) {

		// When a port tree is kept, the dynamic node gets no capacity of its own, because children
		// are stored in the port tree.
		super(_name, _parent, (hasPort) ? null : initialCapacity, _location,
														   _original, _dynamicNode);
		// A null capacity makes a leaf port, and a non-null capacity makes a branch port. Ports
		// under a Dynamic or Static parent start as port-tree roots.
		if (hasPort)
			if (initialCapacity == null)
				portNode = new AbstractPort.DefaultLeaf(_name, null, this);
			else
				portNode = new AbstractPort.DefaultBranch(_name, null,
												initialCapacity, this);
		else
			portNode = null;
		isAlias = false;
		portActual = _portActual;
		opaque = _isOpaque;
	}

	/**
	 * Creates a port under a Port parent.
	 */
	AbstractPort(String _name, Port.Branch _parent, boolean _isOpaque,
			Integer initialCapacity, Location _location, Indirect.Branch _original,
			Dynamic.Node _dynamicNode, boolean hasPort, Port.Actual _portActual) {

		super(_location, _original, _dynamicNode);
		if (hasPort)
			if (initialCapacity == null)
				portNode = new AbstractPort.DefaultLeaf(_name, _parent, this);
			else
				portNode = new AbstractPort.DefaultBranch(_name, _parent,
															   initialCapacity,
															   this);
		else
			portNode = null;
		isAlias = false;
		portActual = _portActual;
		opaque = _isOpaque;
	}

	/**
	 * Creates a port under a Static parent.
	 */
	AbstractPort(String _name, Static.Branch _parent, boolean _isAlias,
			 boolean _isOpaque, Integer initialCapacity,
			 Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode,
			 boolean hasPort, Port.Actual _portActual) {
		super(_name, _parent, null, _location, _original, _dynamicNode);
		if (hasPort)
			if (initialCapacity == null)
				portNode = new AbstractPort.DefaultLeaf(_name, null, this);
			else
				portNode = new AbstractPort.DefaultBranch(_name, null,
												initialCapacity, this);
		else
			portNode = null;
		isAlias = _isAlias;
		portActual = _portActual;
		opaque = _isOpaque;
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#addDeclarationList(java.util.List)
	 */
	public void addDeclarationList(List declList) {
		if (!(getPortNode() instanceof Port.Branch))
			throw new UnsupportedOperationException();

		for (Object declaration : declList) {
			Port port = null;

			if (declaration == null)
				continue;
			for (Object item : (List)declaration) {
				if (item instanceof Port)
					port = (Port)item;
				else if (item instanceof Pair) {
                    if (port != null) {
                        // A name already present under this port is recorded as a duplicate and
                        // reported by finish(), not copied. A Pair seen before any Port in the
                        // same list is ignored.
                        if (((Dynamic.Branch)getDynamicNode()).get(((Pair)item).a) != null) {
                            if (duplicateMembers == null)
                                duplicateMembers = new Vector<Pair<String,Location>>();
                            duplicateMembers.add(new Pair<String,Location>((String)((Pair)item).a,
                                                                           (Location)((Pair)item).b));
                        }
                        else
                            port.copy((String)((Pair)item).a, (Port.Branch)getPortNode(),
                                      port.isOpaque(),
                                      ((Pair<String,Location>)item).b,
                                      (Indirect.Branch)port.getIndirectNode(), true);
                    }
                }
			}
		}
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#addParameterConnections(java.util.List)
	 */
	public void addParameterConnections(List connList) {
		if (!(getPortNode() instanceof Port.Branch))
			throw new UnsupportedOperationException();

        int index = 0;

		for (Pair<String,Parameter> pair : (List<Pair<String,Parameter>>)connList) {
            if (pair == null) {
                index++;
                continue;
            }

			DynamicIdentifier left = new DynamicIdentifier((Location)null);
            // An unnamed entry gets a positional name. Null entries still use up an index, so for
            // example the third slot becomes "parameter#2".
            if (pair.a == null)
                left.add("parameter#" + index);
            else
			    left.add(pair.a);
			new Parameter_Connection(null, (Port.Branch)getPortNode(),
								left, pair.b, pair.b.getLocation(), null);
            index++;
		}
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#addParameterList(java.util.List)
	 */
	public void addParameterList(List paramList) {
		if (!(getPortNode() instanceof Port.Branch))
			throw new UnsupportedOperationException();

		for (Object item : paramList)
			if (item instanceof Parameter) {
				Parameter parameter = (Parameter)item;
				parameter.copy(parameter.getParameterNode().getName(), (Port.Branch)getPortNode(),
							   parameter.isOpaque(), parameter.getLocation(),
							   (Indirect.Branch)parameter.getIndirectNode(), true);
			}
	}

	/**
	 * Copies all child ports of this port under the port node of the copy.
	 */
	protected void childCopy(AbstractPort copy, boolean byValue) {
		if (getPortNode() instanceof Port.Branch) {
			for (Map.Entry<String, Port.Node> entry : (Port.Branch)getPortNode()) {
				Port port = entry.getValue().getPort();
				port.copy(entry.getKey(), (Port.Branch)copy.getPortNode(),
						  port.isOpaque(), port.getLocation(),
						  (Indirect.Branch)port.getIndirectNode(), byValue);
			}
		}
		super.childCopy(copy, byValue);
	}

	/**
	 * virtual method used to notify Dynamic that a direct child node has changed.
	 * For every port node on the root list which has an indirect node, that
	 * indirect node is detached and its children are moved to its former parent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	void childrenModified() {
		if (isResolved() && (getPortNode() != null)) {
			List<Port.Node> rootList = getPortNode().getRootList();
			for (Port.Node portNode : rootList) {
				Port port = portNode.getPort();
				if (portNode.getPort().getIndirectNode() != null) {
					Indirect.Branch parent =
						port.getIndirectNode().getParent();
					port.getIndirectNode().setParent(null);
					// The entries are snapshotted first, because reparenting each child changes
					// the set being walked.
					if (port.getIndirectNode() instanceof Indirect.Branch)
						for (Map.Entry<String,Indirect.Node> entry :
							 new Vector<Map.Entry<String,Indirect.Node>>(
							 	((Indirect.Branch)port.getIndirectNode()).entrySet()))
							entry.getValue().setParent(parent);
				}
			}
		}
		super.childrenModified();
	}

	/**
	 * <p>finish verifies that various typing and channel connection conditions are
	 * met, and if not, logs messages and returns false.</p>
	 * <ul>
	 *  <li> Ports can only exist under ports or units.
	 *  <li> Duplicate member declarations are reported.
	 *  <li> Ports above a leaf unit can only be either inputs or outputs.
     *  <li> Leaf unit ports without connected channels must be marked optional.
	 * </ul>
	 */
	@Override
	protected boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;

		// Opaque ports under a static root are reported, except indirect message and port kinds.
		// This message does not change the return value.
		if (isOpaque() && (getPortNode() != null) &&
			(getPortNode().getRoot().getPort().getStaticNode() != null) &&
            (!(this instanceof Message_Indirect)) &&
            (!(this instanceof Port_Indirect)))
			resolveTable.log(new DefaultMessage(
				getDynamicNode().getLocation(),
				new UnresolvedMessageClass("OpaqueStaticPort")));

        if (duplicateMembers != null) {
            for (Pair<String,Location> pair : duplicateMembers)
                resolveTable.log(new DefaultMessage(pair.b,
                                 new UnresolvedMessageClass("DuplicateField"),
                                 pair.a,
                                 getDynamicNode().getLocation()));
            retVal = false;
            // Clearing the list keeps duplicates from being reported twice.
            duplicateMembers = null;
        }

		if (getPortActual() instanceof DefaultActual) {
			if (!((DefaultActual)getPortActual()).finish(resolveTable))
				retVal = false;
		}
		if (!super.finish(resolveTable))
			retVal = false;
		return retVal;
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#getPortActual()
	 */
	public Port.Actual getPortActual() {
		return portActual;
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#getPortNode()
	 */
	public Port.Node getPortNode() {
		return portNode;
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#isAlias()
	 */
	public boolean isAlias() {
		return isAlias;
	}

	/* (non-Javadoc)
	 * @see syritec.rdl.Port#isOpaque()
	 */
	public boolean isOpaque() {
		return opaque;
	}

	/**
	 * Locks the port tree, then the dynamic tree.
	 */
	@Override
	void lockTree() {
		// The port tree is locked before the dynamic tree.
		if (getPortNode() != null)
			getPortNode().lockTree();
		super.lockTree();
	}

	/**
	 * setParameterized marks this port as closed through parameterization by
	 * making it opaque.
	 */
	void setParameterized() {
		opaque = true;
	}

}
