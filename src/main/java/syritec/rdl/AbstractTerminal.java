/*
 * Implements terminals that live in two trees at once: the dynamic tree, and a separate terminal
 * tree made of DefaultLeaf and DefaultBranch nodes that each point back to their terminal.
 * ProxyLeaf and ProxyBranch present a terminal's terminal-tree node as a Dynamic.Node, reading
 * names, parents, children and locks from the terminal tree, and registering in a real dynamic
 * parent when they have one. During resolution, connect records the links a terminal is joined to
 * in its DefaultActual. Afterwards finish checks those links against the platform and the root,
 * builds end-to-end links for leaf terminals, and logs inconsistencies. Structural changes in
 * either tree reach childrenModified, which rearranges indirect nodes once the terminal is
 * resolved.
 */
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

/**
 * Holds a terminal-tree node, which is a leaf, a branch or null, chosen once in the constructor.
 * It also holds the actual object that tracks links, and an alias flag. None of these three fields
 * is reassigned after construction.
 */
abstract class AbstractTerminal extends AbstractDynamic implements Terminal
{
	/**
	 * Read-only map view over the children of the terminal's Terminal.Branch, where each child
	 * appears as its terminal's dynamic node. setTerminal must already have been called, and the
	 * terminal's node must be a Terminal.Branch, or the casts in every delegating method fail.
	 */
	static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Converts each terminal-tree entry through adaptEntry. remove is passed straight through,
		 * so it removes the child from the terminal branch itself.
		 */
		private static class IteratorAdapter implements Iterator<Map.Entry<String,Dynamic.Node>>
		{
			private final Iterator<Map.Entry<String,Terminal.Node>> terminalIterator;
			
			public IteratorAdapter(Iterator<Map.Entry<String,Terminal.Node>> _terminalIterator)
			{
				terminalIterator = _terminalIterator;
			}
			public Map.Entry<String,Dynamic.Node> next()
			{
				return adaptEntry(terminalIterator.next());
			}
			
			public boolean hasNext()
			{
				return terminalIterator.hasNext();
			}

			public void remove()
			{
				terminalIterator.remove();				
			}
		}
		protected ProxyBranch(Dynamic.Branch _realParent)
		{
			super(_realParent);
		}
		public Dynamic.Node get(Object _key)
		{
			// A missing key yields null. Otherwise the value is the child's terminal's dynamic
			// node, not the terminal-tree node.
			Terminal.Node terminalNode = ((Terminal.Branch)terminal.getTerminalNode()).get(_key);
			if (terminalNode == null)
			{
				return null;
			}
			return terminalNode.getTerminal().getDynamicNode();
		}
		public Integer getIndex(String _key)
		{
			// Positions come from the ordered terminal branch, so this view and the terminal
			// branch agree on every index.
			return ((Terminal.Branch)terminal.getTerminalNode()).getIndex(_key);
		}
		public Dynamic.Node put(String _key, Dynamic.Node _value)
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public Dynamic.Node remove(Object _key)
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public void clear()
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public int size()
		{
			return ((Terminal.Branch)terminal.getTerminalNode()).size();
		}
		public boolean isEmpty()
		{
			return ((Terminal.Branch)terminal.getTerminalNode()).isEmpty();
		}
		public Map.Entry<String,Dynamic.Node> get(int index)
		{
			return adaptEntry(((Terminal.Branch)terminal.getTerminalNode()).get(index));
		}
		public Map.Entry<String,Dynamic.Node> firstElement()
		{
			return adaptEntry(((Terminal.Branch)terminal.getTerminalNode()).firstElement());
		}
		public Map.Entry<String,Dynamic.Node> lastElement()
		{
			return adaptEntry(((Terminal.Branch)terminal.getTerminalNode()).lastElement());
		}
		public boolean containsKey(Object _key)
		{
			return ((Terminal.Branch)terminal.getTerminalNode()).containsKey(_key);
		}
		public boolean containsValue(Object _value)
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public void putAll(Map<? extends String,? extends Dynamic.Node> _map)
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public Set<String> keySet()
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public Collection<Dynamic.Node> values()
		{
			throw new UnsupportedOperationException("Method not implemented");
		}
		public Set<Map.Entry<String,Dynamic.Node>> entrySet()
		{
			// Builds a new SetAdapter on each call. It reads the live branch, so it reflects later
			// changes rather than a snapshot.
			return new SetAdapter((Terminal.Branch)terminal.getTerminalNode());
		}
		public Iterator<Map.Entry<String,Dynamic.Node>> iterator()
		{
			return new IteratorAdapter(((Terminal.Branch)terminal.getTerminalNode()).iterator());
		}
		/**
		 * Builds a new entry with the same key, with the child's terminal's dynamic node as its
		 * value. A null entry from the terminal branch maps to null.
		 */
		private static Map.Entry<String,Dynamic.Node> adaptEntry(Map.Entry<String,Terminal.Node> entry)
		{
			if (entry == null)
			{
				return null;
			}
			return new OrderedHashMap.Entry<String,Dynamic.Node>(entry.getKey(),entry.getValue().getTerminal().getDynamicNode(),null);
		}
		/**
		 * AbstractSet needs only iterator and size. Its other queries, such as contains, work by
		 * iterating through IteratorAdapter.
		 */
		private static class SetAdapter extends AbstractSet<Map.Entry<String,Dynamic.Node>>
		{
			private final Terminal.Branch terminalBranch;
			public SetAdapter(Terminal.Branch _terminalBranch)
			{
				terminalBranch = _terminalBranch;
			}
			public Iterator<Map.Entry<String,Dynamic.Node>> iterator()
			{
				return new IteratorAdapter(terminalBranch.iterator());
			}
			public int size()
			{
				return terminalBranch.size();
			}
		}
	}
	/**
	 * Stands in as a Dynamic.Node for a terminal whose structure is kept in the terminal tree.
	 * When realParent is set, the proxy is registered directly in that dynamic branch. When it is
	 * null, getParent derives the parent from the terminal tree.
	 */
	static class ProxyLeaf implements Dynamic.Node
	{
		private static final long serialVersionUID = 1L;
		protected Terminal terminal;
		protected Dynamic.Branch realParent;
		protected ProxyLeaf(Dynamic.Branch _realParent)
		{
			realParent = _realParent;
		}
		/**
		 * Must be called before the other methods, because nearly all of them dereference
		 * terminal. The put below calls getName, which reads the terminal node, so that node must
		 * already exist.
		 */
		public void setTerminal(Terminal _terminal)
		{
			terminal = _terminal;
			if (realParent != null)
			{
				realParent.put(getName(),this);
			}
		}
		public Dynamic getDynamic()
		{
			return terminal;
		}
		public Location getLocation()
		{
			// The identifier runs from the root found through the getParent chain down to this
			// proxy.
			return new DynamicIdentifier(getRoot(),this,null);
		}
		public Dynamic.Node getRoot()
		{
			if (getParent() == null)
			{
				return this;
			}
			else
			{
				return getParent().getRoot();
			}
		}
		/**
		 * realParent takes priority. Without it, the parent is the dynamic node of the
		 * terminal-tree parent's terminal, cast to Dynamic.Branch, so that dynamic node must be a
		 * branch.
		 */
		public Dynamic.Branch getParent()
		{
			if (realParent != null)
			{
				return realParent;
			}
			else if (terminal.getTerminalNode().getParent() != null)
			{
				return (Dynamic.Branch)terminal.getTerminalNode().getParent().getTerminal().getDynamicNode();
			}
			return null;
		}
		/**
		 * Moving under a terminal re-links through the terminal tree and detaches from any real
		 * parent. Any other parent, or null, unlinks the terminal tree and the old real parent and
		 * re-registers this proxy under the new real parent. realParent is cleared before the
		 * removal, presumably so that callbacks see it already detached.
		 */
		public void setParent(Dynamic.Branch _parent)
		{
			// Compares against getParent, which may be the parent derived from the terminal tree.
			// Setting the same parent again therefore returns early and triggers no
			// childrenModified.
			if (getParent() == _parent)
			{
				return;
			}
			else if ((_parent != null) && (_parent.getDynamic() instanceof Terminal))
			{
				if (realParent != null)
				{
					Dynamic.Branch oldParent = realParent;
					realParent = null;
					oldParent.remove(getName());
				}
				// getParent now finds the new parent through the terminal tree, because realParent
				// was cleared above.
				terminal.getTerminalNode().setParent((Terminal.Branch)((Terminal)_parent.getDynamic()).getTerminalNode());
			}
			else
			{
				// The terminal node is unparented first, so when the new realParent is null the
				// proxy becomes a root.
				terminal.getTerminalNode().setParent(null);
				// Unless the old real parent already maps the name to another node, as after a
				// put that replaced this proxy, it drops this entry.
				if ((realParent != null) && (realParent.get(getName()) == this))
				{
					Dynamic.Branch oldParent = realParent;
					realParent = null;
					oldParent.remove(getName());
				}
				realParent = _parent;
				if (realParent != null)
				{
					realParent.put(getName(),this);
				}
			}
			// The terminal is notified after either kind of move, so its resolved indirect
			// structure is rearranged.
			if (terminal instanceof AbstractTerminal)
			{
				((AbstractTerminal)terminal).childrenModified();
			}
			if (terminal instanceof AbstractPort)
			{
				((AbstractPort)terminal).childrenModified();
			}
		}
		public String getName()
		{
			return terminal.getTerminalNode().getName();
		}
		public void setName(String _name)
		{
			terminal.getTerminalNode().setName(_name);
		}
		public boolean isInternal()
		{
			return false;
		}
		public boolean isLeaf()
		{
			return true;
		}
		public boolean isRoot()
		{
			if (getParent() == null)
			{
				return true;
			}
			return false;
		}
		/**
		 * Builds the list root first. The recursion reaches the root, which creates the Vector,
		 * and each level appends itself on the way back. For root R, branch B and this leaf L, the
		 * result is [R, B, L].
		 */
		public List<Dynamic.Node> getRootList()
		{
			List<Dynamic.Node> retVal;
			if (getParent() != null)
			{
				retVal = getParent().getRootList();
			}
			else
			{
				retVal = new Vector<Dynamic.Node>(10,10);
			}
			retVal.add(this);
			return retVal;
		}
		public boolean isAncestor(Dynamic.Node node)
		{
			// True when node is this proxy itself, or when it appears anywhere along the parent
			// chain.
			if (this == node)
			{
				return true;
			}
			if (getParent() == null)
			{
				return false;
			}
			else
			{
				return getParent().isAncestor(node);
			}
		}
		public void lockTree()
		{
			// Locking is delegated to the terminal tree, and so is the state isLocked reports.
			terminal.getTerminalNode().lockTree();
		}
		public boolean isLocked()
		{
			return terminal.getTerminalNode().isLocked();
		}
		public void addListener(Listener<String,Dynamic.Node,Dynamic.Branch> _listener)
		{
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		public boolean removeListener(Listener<String,Dynamic.Node,Dynamic.Branch> _listener)
		{
			throw new UnsupportedOperationException("This might need to be implemented!");
		}
		@Override
		public Dynamic.Branch getConcreteParent()
		{
			// Starts from the parent, never from this proxy. It climbs until it reaches a branch
			// whose dynamic object is a unit, platform or map, and returns null if the chain ends
			// first.
			Dynamic.Branch branch = getParent();
			while (true)
			{
				if (branch == null)
				{
					return branch;
				}
				else if ((branch.getDynamic() instanceof Dynamic_Unit) || (branch.getDynamic() instanceof Dynamic_Platform) || (branch.getDynamic() instanceof Dynamic_Map))
				{
					return branch;
				}
				branch = branch.getParent();
			}
		}
	}
	/**
	 * Terminal-tree branch that remembers its terminal. Every change, structural or not, calls
	 * modified, which passes the change on to that terminal's childrenModified.
	 */
	static class DefaultBranch extends AbstractBranch<String,Terminal.Node,Terminal.Branch> implements Terminal.Branch
	{
		private static final long serialVersionUID = 1L;

		private final Terminal terminal;

		protected DefaultBranch(String _name, Terminal.Branch _parent, Integer initialCapacity, Terminal _terminal)
		{
			super(_name,_parent,initialCapacity,Terminal.Node.class,Terminal.Branch.class);
			terminal = _terminal;
		}
		public Terminal getTerminal()
		{
			return terminal;
		}
		public Location getLocation()
		{
			// Names this node's terminal's dynamic node, relative to the dynamic node of the
			// terminal at the terminal-tree root.
			return new DynamicIdentifier(getRoot().getTerminal().getDynamicNode(),terminal.getDynamicNode(),null);
		}
		protected void modified(boolean structural)
		{
			if (terminal instanceof AbstractTerminal)
			{
				((AbstractTerminal)terminal).childrenModified();
			}
			if (terminal instanceof AbstractPort)
			{
				((AbstractPort)terminal).childrenModified();
			}
		}
	}
	/**
	 * Terminal-tree leaf. Its location is built the same way as in DefaultBranch.
	 */
	static class DefaultLeaf extends AbstractLeaf<String,Terminal.Node,Terminal.Branch> implements Terminal.Node
	{
		private static final long serialVersionUID = 1L;

		private final Terminal terminal;

		protected DefaultLeaf(String _name, Terminal.Branch _parent, Terminal _terminal)
		{
			super(_name,_parent,Terminal.Node.class);
			terminal = _terminal;
		}
		public Terminal getTerminal()
		{
			return terminal;
		}
		public Location getLocation()
		{
			return new DynamicIdentifier(getRoot().getTerminal().getDynamicNode(),terminal.getDynamicNode(),null);
		}
	}
	/**
	 * Per-terminal connection state. lowerLink and upperLink hold the first link found below and
	 * above the platform. end2EndLink is built in finish, and connectionList gathers the
	 * identifiers of any further links, which finish reports as errors. setTerminal must run
	 * before any method here.
	 */
	static abstract class DefaultActual implements Terminal.Actual
	{
		protected AbstractTerminal terminal;
		protected Dynamic_Link lowerLink = null;
		protected Dynamic_Link upperLink = null;
		protected End2EndLink end2EndLink = null;
		protected List<DynamicIdentifier> connectionList = new Vector<DynamicIdentifier>(1);
		public DefaultActual()
		{
		}
		protected void setTerminal(AbstractTerminal _terminal)
		{
			terminal = _terminal;
		}
		public End2EndLink getEnd2EndLink()
		{
			return end2EndLink;
		}
		public List<Port> getPorts()
		{
			return null;
		}
		/**
		 * Uses the terminal at the terminal-tree root, or this terminal when it has no terminal
		 * node. Its dynamic node's parent counts only when it holds a Dynamic_Platform; otherwise
		 * the result is null.
		 */
		public Dynamic_Platform getPlatform()
		{
			Dynamic.Node dynNode = null;
			if (terminal.getTerminalNode() == null)
			{
				dynNode = terminal.getDynamicNode();
			}
			else
			{
				dynNode = terminal.getTerminalNode().getRoot().getTerminal().getDynamicNode();
			}
			if (dynNode == null)
			{
				return null;
			}
			// The platform is the parent of the root terminal's dynamic node
			dynNode = dynNode.getParent();
			if (dynNode == null)
			{
				return null;
			}
			else if (dynNode.getDynamic() instanceof Dynamic_Platform)
			{
				return (Dynamic_Platform)dynNode.getDynamic();
			}
			return null;
		}
		/**
		 * Returns false here, so finish skips the platform lookup and all end-to-end wiring unless
		 * a subclass returns true.
		 */
		public boolean isLeafTerminal()
		{
			return false;
		}
		public boolean isRootTerminal()
		{
			// The parent node is a wrapper; the platform is its dynamic object.
			Dynamic.Branch parent = terminal.getDynamicNode().getParent();
			return (parent != null) && (parent.getDynamic() instanceof Dynamic_Platform);
		}
		public boolean isConnected()
		{
			// A link with one member joins only this terminal, so the link size must exceed one to
			// count as connected.
			if ((end2EndLink == null) || (end2EndLink.size() <= 1))
			{
				return false;
			}
			return true;
		}
		/**
		 * The lower name is based on this terminal's platform node, and the upper name on the next
		 * enclosing platform. The identifier names the link found by getParent, then appends the
		 * path from the linked ancestor down to this terminal. getPlatform must be non-null, and
		 * an upper lookup requires an enclosing platform.
		 */
		public DynamicIdentifier getLinkName(boolean lower)
		{
			Dynamic.Branch platform = (Dynamic.Branch)getPlatform().getDynamicNode();
			if (!lower)
			{
				// Handle upper links
				platform = platform.getParent();
				while (!(platform.getDynamic() instanceof Dynamic_Platform))
				{
					platform = platform.getParent();
				}
			}
			Pair<DynamicIdentifier,Dynamic_Link> fieldPair = getParent(lower);
			if (fieldPair == null)
			{
				return null;
			}
			DynamicIdentifier retVal = new DynamicIdentifier(platform,fieldPair.b.getDynamicNode(),null);
			// The path is empty when the linked terminal is this one, so nothing is appended in
			// that case.
			if (fieldPair.a.size() > 0)
			{
				retVal.addAll(fieldPair.a);
			}
			return retVal;
		}
		/**
		 * Takes over another actual's links and makes them point at this actual's terminal instead
		 * of the other's. The connection list is the same object as other's, so later additions
		 * through either actual are seen by both. end2EndLink is not carried over.
		 */
		void copyConnections(DefaultActual other)
		{
			lowerLink = other.lowerLink;
			upperLink = other.upperLink;
			if (lowerLink != null)
			{
				lowerLink.replace(other.terminal,terminal);
			}
			if (upperLink != null)
			{
				upperLink.replace(other.terminal,terminal);
			}
			connectionList = other.connectionList;
		}
		/**
		 * Walks up from this terminal's node through enclosing terminals, collecting names, until
		 * one has a lower or upper link whose group contains it. Each name is put in front, so the
		 * path leads from the linked ancestor (its base) down to this terminal; returns null when no
		 * ancestor terminal is linked.
		 */
		Pair<DynamicIdentifier,Dynamic_Link> getParent(boolean lower)
		{
			Dynamic.Node current = terminal.getDynamicNode();
			DynamicIdentifier retVal = new DynamicIdentifier((Location)null);
			while ((current != null) && (current.getDynamic() instanceof Terminal))
			{
				// Each ancestor's actual is cast to DefaultActual, so every terminal up the chain
				// must use this actual type.
				DefaultActual currentActual = (DefaultActual)((Terminal)current.getDynamic()).getTerminalActual();
				Dynamic_Link link = (lower ? currentActual.lowerLink : currentActual.upperLink);
				if ((link != null) && link.getTerminalGroup().contains(current.getDynamic()))
				{
					retVal.setBase(current);
					return new Pair<DynamicIdentifier,Dynamic_Link>(retVal,link);
				}
				// Names are prepended. For leaf L under branch B under linked terminal A, the path
				// is [B, L] with base A.
				retVal.add(0, current.getName());
				current = current.getParent();
			}
			return null;
		}
		/**
		 * The link counts as below when this platform's node lies on the link's root path. Below
		 * the platform, the first link becomes lowerLink unless the platform is a leaf platform.
		 * Above it, the first link becomes upperLink. Every further link goes to connectionList,
		 * so on a leaf platform even a single lower link is later reported as one too many.
		 */
		void connect(Dynamic_Link link, DynamicIdentifier linkID, Location location, Handler handler)
		{
			Dynamic_Platform platform = getPlatform();
			boolean linkBelow = link.getDynamicNode().getRootList().contains(platform.getDynamicNode());
			boolean isLeafPlatform = platform.isLeafPlatform();
			if (linkBelow)
			{
				if ((lowerLink == null) && !isLeafPlatform)
				{
					lowerLink = link;
				}
				else
				{
					connectionList.add(linkID);
				}
			}
			else // link is above platform
			{
				if (upperLink != null)
				{
					connectionList.add(linkID);
				}
				else
				{
					upperLink = link;
				}
			}
		}
		/**
		 * Call once, after all connect calls. It checks the parent type, wires the lower side and
		 * then the upper side, and reports surplus links. It returns false whenever it logged a
		 * message, and it drops connectionList at the end.
		 */
		boolean finish(ResolveTable resolveTable)
		{
			Dynamic.Node root = terminal.getDynamicNode().getRoot();
			Dynamic_Platform platform = null;
			// Only leaf terminals look up a platform. For other terminals, the inherited-link
			// branches below are skipped and isLeafPlatform stays false.
			if (isLeafTerminal())
			{
				platform = getPlatform();
			}
			boolean retVal = true;
			boolean reportConnections = false;
			boolean isLeafPlatform = false;
			if (platform != null)
			{
				isLeafPlatform = platform.isLeafPlatform();
			}
			// A terminal may be a root, or sit directly under a platform or under another
			// terminal. Any other kind of parent is logged as inconsistent.
			if ((terminal.getDynamicNode().getParent() != null) && !(terminal.getDynamicNode().getParent().getDynamic() instanceof Dynamic_Platform) && !(terminal.getDynamicNode().getParent().getDynamic() instanceof Terminal))
			{
				resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("PluginInconsistentParentClass"),terminal.getDynamicNode().getParent().getDynamic().getClass()));
				retVal = false;
			}
			if (lowerLink != null)
			{
				// The link must belong to the same dynamic tree as this terminal.
				if (lowerLink.getDynamicNode().getRoot() != root)
				{
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("PluginInconsistentTerminal"),lowerLink.getLocation(),root.getLocation()));
					retVal = false;
				}
				else if (isLeafPlatform)
				{
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalLeafLower"),lowerLink.getDynamicNode().getLocation()));
					retVal = false;
				}
				else if (isLeafTerminal())
				{
					// Link down to the rest of the terminal group
					if (lowerLink.getTerminalGroup().size() > 1)
					{
						// A group of one holds only this terminal, so there is nothing to connect.
						End2EndLink.connect(lowerLink,terminal);
					}
				}
			}
			else if (platform != null)
			{
				// find parent connection
				Pair<DynamicIdentifier,Dynamic_Link> lowerParentPair = getParent(true);
				// With no direct lower link, a leaf terminal takes over the link of the nearest
				// linked ancestor terminal, unless its platform is a leaf platform.
				if (lowerParentPair != null)
				{
					if (isLeafPlatform)
					{
						resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalLeafLower"),lowerParentPair.b.getDynamicNode().getLocation()));
						retVal = false;
					}
					else if (isLeafTerminal())
					{
						lowerLink = lowerParentPair.b;
						end2EndLink = new End2EndLink(lowerLink.getTerminalGroup().size());
						for (Terminal terminal : lowerLink.getTerminalGroup())
						{
							// The loop variable shadows the field, hence this.terminal. This skips
							// the group member that is this terminal itself.
							if (terminal == this.terminal)
							{
								continue;
							}
							// Moves the relative path onto each other group member, so the same
							// sub-path names the matching terminal there. For example, path [B, L]
							// resolves to A2.B.L under member A2. Members where the path finds
							// nothing are skipped.
							lowerParentPair.a.setBase(terminal.getDynamicNode());
							Dynamic.Node node = lowerParentPair.a.get();
							if (node != null)
							{
								// The resolved node's dynamic object must be a Terminal.
								Terminal childTerminal = (Terminal)node.getDynamic();
								End2EndLink.connect(end2EndLink,childTerminal);
							}
						}
					}
				}
			}
			// Mirrors the lower side, but a leaf platform does not block it. The end-to-end link
			// is reused when the lower side already created one, so both sides join the same link.
			if (upperLink != null)
			{
				if (upperLink.getDynamicNode().getRoot() != root)
				{
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("PluginInconsistentTerminal"),upperLink.getLocation(),root.getLocation()));
					retVal = false;
				}
				else if (isLeafTerminal())
				{
					if (upperLink.getTerminalGroup().size() > 1)
					{
						End2EndLink.connect(upperLink,terminal);
					}
				}
			}
			else if (platform != null)
			{
				// find parent connection
				Pair<DynamicIdentifier,Dynamic_Link> upperParentPair = getParent(false);
				if ((upperParentPair != null) && isLeafTerminal())
				{
					upperLink = upperParentPair.b;
					if (end2EndLink == null)
					{
						end2EndLink = new End2EndLink(upperLink.getTerminalGroup().size());
					}
					for (Terminal terminal : upperLink.getTerminalGroup())
					{
						if (terminal == this.terminal)
						{
							continue;
						}
						upperParentPair.a.setBase(terminal.getDynamicNode());
						Dynamic.Node node = upperParentPair.a.get();
						if (node != null)
						{
							Terminal childTerminal = (Terminal)node.getDynamic();
							End2EndLink.connect(end2EndLink,childTerminal);
						}
					}
				}
			}
			// Any identifier left here means more links arrived than the single lower slot and
			// single upper slot could hold.
			if ((connectionList != null) && (connectionList.size() > 0))
			{
				resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalTooManyConn"),connectionList.size()));
				reportConnections = true;
			}
			if (reportConnections)
			{
				retVal = false;
				if (lowerLink != null)
				{
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalReportLower"),lowerLink.getDynamicNode().getLocation()));
				}
				if (upperLink != null)
				{
					resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalReportUpper"),upperLink.getDynamicNode().getLocation()));
				}
				if (connectionList != null)
				{
					for (DynamicIdentifier connection: connectionList)
					{
						resolveTable.log(new DefaultMessage(terminal.getDynamicNode().getLocation(),new UnresolvedMessageClass("TerminalReportExtra"),connection.get().getLocation()));
					}
				}
			}
			// Releasing the list after reporting means a second finish, protected by the null
			// checks, does not report extras again.
			connectionList = null;
			return retVal;
		}
		abstract boolean childrenConnected();
	}
	private final Terminal.Node terminalNode;
	private final Terminal.Actual terminalActual;
	private final boolean isAlias;
	/**
	 * Names and locations of declared members that clashed with an existing dynamic child.
	 * addDeclarationList creates the list lazily, and finish reports and clears it.
	 */
	protected List<Pair<String,Location>> duplicateMembers = null;
	/**
	 * The new terminal node is attached directly under _parent. A null capacity makes it a leaf
	 * and any capacity makes it a branch. When hasTerminal is false there is no terminal node, and
	 * getTerminalNode returns null.
	 */
	AbstractTerminal(String _name, Terminal.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode, boolean hasTerminal, Terminal.Actual _terminalActual)
	{
		super(_location,_original,_dynamicNode);
		if (hasTerminal)
		{
			if (initialCapacity == null)
			{
				terminalNode = new DefaultLeaf(_name,_parent,this);
			}
			else
			{
				terminalNode = new DefaultBranch(_name,_parent,initialCapacity,this);
			}
		}
		else
		{
			terminalNode = null;
		}
		isAlias = false;
		terminalActual = _terminalActual;
	}
	AbstractTerminal(String _name, Dynamic.Branch _parent, Integer initialCapacity, Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode, boolean hasTerminal, Terminal.Actual _terminalActual)
	{
		// When a terminal node exists, the dynamic superclass gets a null capacity and the
		// terminal branch gets the real one. The terminal node starts with no terminal-tree
		// parent.
		super(_name,_parent,hasTerminal ? null : initialCapacity,_location,_original,_dynamicNode);
		if (hasTerminal)
		{
			if (initialCapacity == null)
			{
				terminalNode = new DefaultLeaf(_name,null,this);
			}
			else
			{
				terminalNode = new DefaultBranch(_name,null,initialCapacity,this);
			}
		}
		else
		{
			terminalNode = null;
		}
		isAlias = false;
		terminalActual = _terminalActual;
	}
	AbstractTerminal(String _name, Static.Branch _parent, boolean _isAlias, Integer initialCapacity, Location _location, Indirect.Branch _original, Dynamic.Node _dynamicNode, boolean hasTerminal, Terminal.Actual _terminalActual)
	{
		// Under a static parent the dynamic side always gets a null capacity. Only this
		// constructor takes the alias flag from its caller; the other two set it false.
		super(_name,_parent,null,_location,_original,_dynamicNode);
		if (hasTerminal)
		{
			if (initialCapacity == null)
			{
				terminalNode = new DefaultLeaf(_name,null,this);
			}
			else
			{
				terminalNode = new DefaultBranch(_name,null,initialCapacity,this);
			}
		}
		else
		{
			terminalNode = null;
		}
		isAlias = _isAlias;
		terminalActual = _terminalActual;
	}
	public void lockTree()
	{
		if (getTerminalNode() != null)
		{
			// The terminal tree is locked before the dynamic tree.
			getTerminalNode().lockTree();
		}
		super.lockTree();
	}
	void childrenModified()
	{
		// Acts only after resolution. For every terminal from the terminal-tree root down to this
		// one, its indirect node is detached, and if that node is a branch its children move up to
		// its former parent.
		if (isResolved() && (getTerminalNode() != null))
		{
			List<Terminal.Node> rootList = getTerminalNode().getRootList();
			for (Terminal.Node terminalNode: rootList)
			{
				Terminal terminal = terminalNode.getTerminal();
				if (terminal.getIndirectNode() != null)
				{
					Indirect.Branch parent = terminal.getIndirectNode().getParent();
					terminal.getIndirectNode().setParent(null);
					if (terminal.getIndirectNode() instanceof Indirect.Branch)
					{
						// The entries are copied into a Vector first, because each setParent
						// changes the map being iterated.
						for (Map.Entry<String,Indirect.Node> entry: new Vector<Map.Entry<String,Indirect.Node>>(((Indirect.Branch)terminal.getIndirectNode()).entrySet()))
						{
							entry.getValue().setParent(parent);
						}
					}
				}
			}
		}
		super.childrenModified();
	}
	public Terminal.Node getTerminalNode()
	{
		return terminalNode;
	}
	public Terminal.Actual getTerminalActual()
	{
		return terminalActual;
	}
	public boolean isAlias()
	{
		return isAlias;
	}
	/**
	 * Each non-null declaration is a list in which a Terminal item sets the template, and each
	 * later Pair (name, location) copies it under this branch. For [T, (a,L1), U, (b,L2)], T is
	 * copied as a and U as b. Pairs that come before any Terminal are ignored.
	 */
	public void addDeclarationList(List declList)
	{
		if (!(getTerminalNode() instanceof Terminal.Branch))
		{
			throw new UnsupportedOperationException();
		}
		for (Object declaration: declList)
		{
			Terminal terminal = null;
			if (declaration == null)
			{
				continue;
			}
			for (Object item: (List)declaration)
			{
				if (item instanceof Terminal)
				{
					terminal = (Terminal)item;
				}
				else if ((item instanceof Pair) && (terminal != null))
				{
					// The clash test looks at the dynamic children, so the dynamic node must be a
					// Dynamic.Branch. A clashing name is recorded for finish instead of being
					// copied.
					if (((Dynamic.Branch)getDynamicNode()).get(((Pair<String,Location>)item).a) != null)
					{
						if (duplicateMembers == null)
						{
							duplicateMembers = new Vector<Pair<String,Location>>();
						}
						duplicateMembers.add(new Pair<String,Location>(((Pair<String,Location>)item).a,((Pair<String,Location>)item).b));
					}
					else
					{
						terminal.copy(((Pair<String,Location>)item).a,(Terminal.Branch)getTerminalNode(),terminal.isOpaque(),((Pair<String,Location>)item).b,(Indirect.Branch)terminal.getIndirectNode(),true);
					}
				}
			}
		}
	}
	/**
	 * Copies each Parameter under this branch with its own name and location. Items of other types
	 * are skipped.
	 */
	public void addParameterList(List paramList)
	{
		if (!(getTerminalNode() instanceof Terminal.Branch))
		{
			throw new UnsupportedOperationException();
		}
		for (Object item: paramList)
		{
			if (item instanceof Parameter)
			{
				Parameter parameter = (Parameter)item;
				parameter.copy(parameter.getParameterNode().getName(),(Terminal.Branch)getTerminalNode(),parameter.isOpaque(),parameter.getLocation(),(Indirect.Branch)parameter.getIndirectNode(),true);
			}
		}
	}
	/**
	 * The actual's link check, the duplicate reports and the superclass finish all run even when
	 * an earlier step fails, so every message is logged in one pass. duplicateMembers is cleared
	 * so that a second call does not report the same clashes.
	 */
	protected boolean finish(ResolveTable resolveTable)
	{
		boolean retVal = true;
		if ((getTerminalActual() instanceof DefaultActual) && !((DefaultActual)getTerminalActual()).finish(resolveTable))
		{
			retVal = false;
		}
		if (duplicateMembers != null)
		{
			for (Pair<String,Location> pair: duplicateMembers)
			{
				resolveTable.log(new DefaultMessage(pair.b,new UnresolvedMessageClass("DuplicateField"),pair.a,getDynamicNode().getLocation()));
			}
			retVal = false;
			duplicateMembers = null;
		}
		if (!super.finish(resolveTable))
		{
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Copies the terminal-tree children into the copy's branch before the superclass copies the
	 * rest. The copy must have a branch terminal node whenever this one does.
	 */
	protected void childCopy(AbstractTerminal copy, boolean byValue)
	{
		if (getTerminalNode() instanceof Terminal.Branch)
		{
			for (Map.Entry<String,Terminal.Node> entry: (Terminal.Branch)getTerminalNode())
			{
				Terminal terminal = entry.getValue().getTerminal();
				terminal.copy(entry.getKey(),(Terminal.Branch)copy.getTerminalNode(),terminal.isOpaque(),terminal.getLocation(),(Indirect.Branch)terminal.getIndirectNode(),byValue);
			}
		}
		super.childCopy(copy,byValue);
	}
	/**
	 * Each pair holds a slot name (a) and a parameter (b), and b must be non-null. A null name is
	 * replaced by a positional name from the list index, and null entries are counted too. For
	 * [null, (null,p)], p's slot is named parameter#1.
	 */
	public void addParameterConnections(List connList)
	{
		if (!(getTerminalNode() instanceof Terminal.Branch))
		{
			throw new UnsupportedOperationException();
		}
		int index = 0;
		for (Pair<String,Parameter> pair: (List<Pair<String,Parameter>>)connList)
		{
			if (pair == null)
			{
				++index;
				continue;
			}
			DynamicIdentifier left = new DynamicIdentifier((Location)null);
			if (pair.a == null)
			{
				left.add("parameter#" + index);
			}
			else
			{
				left.add(pair.a);
			}
			new Parameter_Connection(null,(Terminal.Branch)getTerminalNode(),left,pair.b,pair.b.getLocation(),null);
			++index;
		}
	}
}
