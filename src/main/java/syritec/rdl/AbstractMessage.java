/*
 * Models a message that is also a port, and keeps its own message tree of leaf and branch nodes
 * next to the port tree. ProxyLeaf and ProxyBranch show a message as a Dynamic node. Their parent
 * comes from a plain dynamic parent they hold, or else from the message tree, or else from the
 * port tree. Every change to a message branch's children reaches childrenModified, which detaches
 * indirect nodes and moves their children up one level. Declaration, parameter and connection
 * lists are turned into copies or connections inside the message branch.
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
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;
import syritec.tree.Listener;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;

abstract class AbstractMessage extends AbstractPort implements Message {
  /**
   * Dynamic view of a message: it has no children of its own, and its name, lock state and parent
   * come from the message's nodes. setMessage must run before most methods, since they dereference
   * message.
   */
  protected static class ProxyLeaf implements Dynamic.Node {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setMessage runs; getName, getParent and the lock methods all read through it.
     */
    protected AbstractMessage message;

    /**
     * A plain dynamic parent that holds this proxy by name; while non-null it takes precedence
     * over any parent derived from the message or port tree.
     */
    protected Dynamic.Branch realParent;

    protected ProxyLeaf(
        Dynamic.Branch _realParent
    ) {
      realParent = _realParent;
    }

    /**
     * The message is assigned before the put because the key comes from getName, which reads the
     * message's nodes.
     */
    public void setMessage(
        AbstractMessage _message
    ) {
      message = _message;

      if (realParent != null) {
        realParent.put(
            getName(),
            this
          );
      }
    }

    @Override
    public Dynamic getDynamic() {
      return message;
    }

    /**
     * Identifies this node by the path from the root of its dynamic parent chain down to it.
     */
    @Override
    public Location getLocation() {
      return new DynamicIdentifier(
          getRoot(),
          this,
          null
        );
    }

    @Override
    public Dynamic.Node getRoot() {
      if (getParent() == null) {
        return this;
      } else {
        return getParent().getRoot();
      }
    }

    /**
     * Precedence is realParent first, then the dynamic node of the message-tree parent's message,
     * then that of the port-tree parent's port, else null; the message tree is checked before the
     * port tree.
     */
    @Override
    public Dynamic.Branch getParent() {
      if (realParent != null) {
        return realParent;
      } else if (message.getMessageNode().getParent() != null) {
        return (Dynamic.Branch)message.getMessageNode().getParent().getMessage().getDynamicNode();
      } else if (message.getPortNode() != null && message.getPortNode().getParent() != null) {
        return (Dynamic.Branch)message.getPortNode().getParent().getPort().getDynamicNode();
      } else {
        return null;
      }
    }

    @Override
    public void setParent(Dynamic.Branch _parent) {
      // Returning early when nothing changes avoids removing and re-adding the proxy and the
      // childrenModified call.
      if (getParent() == _parent) { return; }

      // A parent whose dynamic is a Message adopts this one through the message tree, not through
      // the map of a plain dynamic parent.
      if (
          _parent != null &&
          _parent.getDynamic() instanceof Message
        ) {
        if (realParent != null) {
          // realParent is cleared before remove runs, so getParent no longer reports the old
          // parent while the removal is in progress.
          Dynamic.Branch oldParent = realParent;
          realParent = null;
          oldParent.remove(getName());
        }

        // Links the message nodes; with realParent now null, getParent derives the new dynamic
        // parent from this link.
        message.getMessageNode().setParent(
            (Message.Branch)((Message)_parent.getDynamic()).getMessageNode()
          );
      } else {
        // Detaches from the message tree and from any old plain dynamic parent before taking the
        // new one; the old parent is left alone once it maps the name to another node, as after a
        // put that replaced this proxy. A null _parent turns the proxy into a root.
        message.getMessageNode().setParent(null);
        if (realParent != null && realParent.get(getName()) == this) {
          Dynamic.Branch oldParent = realParent;
          realParent = null;
          oldParent.remove(getName());
        }
        realParent = _parent;

        if (realParent != null) {
          realParent.put(
              getName(),
              this
            );
        }
      }

      // Runs on both paths so the owning message can regroup indirect nodes after the move.
      message.childrenModified();
    }

    @Override
    public String getName() {
      // The message node's name is preferred; the port node is used only when there is no message
      // node.
      if (message.getMessageNode() != null) {
        return message.getMessageNode().getName();
      } else {
        return message.getPortNode().getName();
      }
    }

    /**
     * Renames both nodes, so getName gives the same answer whichever node it reads.
     */
    @Override
    public void setName(String _name) {
      if (message.getMessageNode() != null) {
        message.getMessageNode().setName(_name);
      }
      if (message.getPortNode() != null) {
        message.getPortNode().setName(_name);
      }
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @Override
    public boolean isLeaf() {
      return true;
    }

    /**
     * True exactly when every step of getParent's precedence finds no parent.
     */
    @Override
    public boolean isRoot() {
      if (getParent() == null) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Builds the path from the topmost ancestor down to this node by recursion, adding itself
     * last; for A above B above this, the list is [A, B, this].
     */
    @Override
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
     * Counts the node itself as its own ancestor, then walks up the parents returned by getParent.
     */
    @Override
    public boolean isAncestor(Dynamic.Node node) {
      if (this == node) {
        return true;
      } else if (getParent() == null) {
        return false;
      } else {
        return getParent().isAncestor(node);
      }
    }

    /**
     * Lock state lives on the message tree, so the message node must exist here.
     */
    @Override
    public void lockTree() {
      message.getMessageNode().lockTree();
    }

    @Override
    public boolean isLocked() {
      return message.getMessageNode().isLocked();
    }

    @Override
    public void addListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
      throw new UnsupportedOperationException("This might need to be implemented!");
    }

    @Override
    public boolean removeListener(Listener<String, Dynamic.Node, Dynamic.Branch> _listener) {
      throw new UnsupportedOperationException("This might need to be implemented!");
    }

    /**
     * Walks up past every ancestor whose dynamic is not a Dynamic_Unit, Dynamic_Platform or
     * Dynamic_Map, and returns the first one that is, or null if there is none.
     */
    @Override
    public Dynamic.Branch getConcreteParent() {
      Dynamic.Branch branch;
      for (
          branch = getParent();
          branch != null &&
          ! (branch.getDynamic() instanceof Dynamic_Unit) &&
          ! (branch.getDynamic() instanceof Dynamic_Platform) &&
          ! (branch.getDynamic() instanceof Dynamic_Map);
          branch = branch.getParent()
        ) { }

      return branch;
    }
  }

  /**
   * Read-only Map view over the children of the message branch, with each child shown as its
   * message's dynamic node; the methods that add, remove or clear entries throw. The message node
   * must be a Message.Branch for the casts to hold.
   */
  static class ProxyBranch extends ProxyLeaf implements Dynamic.Branch {
    private static final long serialVersionUID = 1L;

    /**
     * Adapts each entry as it is reached; remove passes through, so removing during iteration
     * changes the message tree itself.
     */
    private static class IteratorAdapter implements Iterator<Map.Entry<String, Dynamic.Node>> {
      private final Iterator<Map.Entry<String, Message.Node>> messageIterator;

      public IteratorAdapter(
          Iterator<Map.Entry<String, Message.Node>> _messageIterator
        ) {
        messageIterator = _messageIterator;
      }

      @Override
      public Map.Entry<String, Dynamic.Node> next() {
        return adaptEntry(messageIterator.next());
      }

      @Override
      public boolean hasNext() {
        return messageIterator.hasNext();
      }

      @Override
      public void remove() {
        messageIterator.remove();
      }
    }

    protected ProxyBranch(Dynamic.Branch _realParent) {
      super(_realParent);
    }

    @Override
    public Dynamic.Node get(Object _key) {
      // Looks up the child message node by key and returns its message's dynamic node, or null
      // when the key is absent.
      Message.Node messageNode = ((Message.Branch)message.getMessageNode()).get(_key);

      if (messageNode == null) {
        return null;
      }

      return messageNode.getMessage().getDynamicNode();
    }

    @Override
    public Integer getIndex(String _key) {
      // Position of the key in the message branch's ordering.
      return ((Message.Branch)message.getMessageNode()).getIndex(_key);
    }

    @Override
    public Dynamic.Node put(String _key, Dynamic.Node _value) {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public Dynamic.Node remove(Object _key) {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public int size() {
      return ((Message.Branch)message.getMessageNode()).size();
    }

    @Override
    public boolean isEmpty() {
      return ((Message.Branch)message.getMessageNode()).isEmpty();
    }

    @Override
    public Map.Entry<String, Dynamic.Node> get(int index) {
      // Entry at a position in the message branch, with its value switched to the child's dynamic
      // node.
      return adaptEntry(((Message.Branch)message.getMessageNode()).get(index));
    }

    @Override
    public Map.Entry<String, Dynamic.Node> firstElement() {
      return adaptEntry(((Message.Branch)message.getMessageNode()).firstElement());
    }

    @Override
    public Map.Entry<String, Dynamic.Node> lastElement() {
      return adaptEntry(((Message.Branch)message.getMessageNode()).lastElement());
    }

    @Override
    public boolean containsKey(Object _key) {
      return ((Message.Branch)message.getMessageNode()).containsKey(_key);
    }

    @Override
    public boolean containsValue(Object _value) {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Dynamic.Node> _map) {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public Set<String> keySet() {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public Collection<Dynamic.Node> values() {
      throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public Set<Map.Entry<String, Dynamic.Node>> entrySet() {
      // Live view: size and iteration read the message branch on each call, so later changes to
      // the branch show through.
      return new SetAdapter((Message.Branch)message.getMessageNode());
    }

    @Override
    public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
      return new IteratorAdapter(((Message.Branch)message.getMessageNode()).iterator());
    }

    /**
     * Builds a fresh entry with the same key and the child message's dynamic node as its value; a
     * null entry stays null, so lookups that yield no entry pass that through unchanged.
     */
    private static Map.Entry<String, Dynamic.Node> adaptEntry(
        Map.Entry<String, Message.Node> entry
      ) {
      if (entry == null) { return null; }

      return new OrderedHashMap.Entry<String, Dynamic.Node>(
          entry.getKey(),
          entry.getValue().getMessage().getDynamicNode(),
          null
        );
    }

    /**
     * AbstractSet only needs iterator and size; its other queries, such as contains, are built on
     * these two.
     */
    private static class SetAdapter extends AbstractSet<Map.Entry<String, Dynamic.Node>> {
      private final Message.Branch messageBranch;

      public SetAdapter(Message.Branch _messageBranch) {
        messageBranch = _messageBranch;
      }

      @Override
      public Iterator<Map.Entry<String, Dynamic.Node>> iterator() {
        return new IteratorAdapter(messageBranch.iterator());
      }

      @Override
      public int size() {
        return messageBranch.size();
      }
    }
  }

  /**
   * Childless node of a message tree that carries the message owning it.
   */
  static class DefaultLeaf extends AbstractLeaf<String, Message.Node, Message.Branch> implements Message.Node {
    private static final long serialVersionUID = 1L;

    private final Message message;

    protected DefaultLeaf(
        String _name,
        Message.Branch _parent,
        Message _message
      ) {
      super(_name, _parent, Message.Node.class);

      message = _message;
    }

    @Override
    public Message getMessage() {
      return message;
    }

    /**
     * Identifies the message by the path from the dynamic node of the root message in this message
     * tree down to this message's dynamic node.
     */
    @Override
    public Location getLocation() {
      return new DynamicIdentifier(
          getRoot().getMessage().getDynamicNode(),
          message.getDynamicNode(),
          null
        );
    }
  }

  /**
   * Message-tree node with ordered, named children, tied to the message that owns it.
   */
  static class DefaultBranch extends AbstractBranch<String, Message.Node, Message.Branch> implements Message.Branch {
    private static final long serialVersionUID = 1L;

    private final AbstractMessage message;

    protected DefaultBranch(
        String _name,
        Message.Branch _parent,
        Integer initialCapacity,
        AbstractMessage _message
      ) {
      super(_name, _parent, initialCapacity, Message.Node.class, Message.Branch.class);

      message = _message;
    }

    @Override
    public Message getMessage() {
      return message;
    }

    @Override
    public Location getLocation() {
      return new DynamicIdentifier(
          getRoot().getMessage().getDynamicNode(),
          message.getDynamicNode(),
          null
        );
    }

    /**
     * Forwards every change to the children to the owning message, which regroups indirect nodes
     * before calling the port-level handling.
     */
    @Override
    protected void modified(boolean structural) {
      message.childrenModified();
    }
  }

  /**
   * Port actual for messages. The inherited setPort throws, so an actual can be bound only through
   * setMessage, which passes an AbstractMessage.
   */
  static abstract class DefaultActual extends AbstractPort.DefaultActual {
    public DefaultActual(
        boolean _isCovariant,
        boolean _isOptional
      ) {
      super(_isCovariant, _isOptional);
    }

    @Override
    protected void setPort(AbstractPort port) {
      throw new UnsupportedOperationException();
    }

    protected void setMessage(AbstractMessage message) {
      super.setPort(message);
    }

    /**
     * An explicitly set terminal wins. Otherwise the question goes to the actual of the parent
     * message in the message tree, recursing upward; only at the root of the message tree does the
     * port-based lookup apply.
     */
    @Override
    public Terminal getTerminal() {
      if (terminal != null) {
        return terminal;
      }

      Message.Node current = ((Message)port).getMessageNode();

      if (current != null && current.getParent() != null) {
        return current.getParent().getMessage().getPortActual().getTerminal();
      } else {
        return super.getTerminal();
      }
    }

    @Override
    public Dynamic_Unit getUnit() {
      // A message with a port node uses the port-based lookup.
      if (port.getPortNode() != null) {
        return super.getUnit();
      }
      // Otherwise the unit is the dynamic parent of the root message's dynamic node. It is null
      // when that node or its parent is missing, or when the parent is not a unit.
      Dynamic.Node dynNode =
        ((Message)port).getMessageNode().getRoot().getMessage().getDynamicNode();

      if (dynNode == null) {
        return null;
      }

      dynNode = dynNode.getParent();

      if (dynNode == null) {
        return null;
      }

      if (dynNode.getDynamic() instanceof Dynamic_Unit) {
        return (Dynamic_Unit)dynNode.getDynamic();
      }

      return null;
    }

    @Override
    public boolean isLeafPort() {
      // Only the root of a message tree counts as a leaf port, whether or not it has message
      // children.
      if (((Message)port).getMessageNode().getParent() == null) {
        return true;
      }

      return false;
    }

    @Override
    boolean childrenConnected() {
      // A message's children are treated as connected exactly when the message itself is.
      return isConnected();
    }
  }

  /**
   * Null when a constructor gets hasMessage false. Otherwise it is a leaf when initialCapacity is
   * null and a branch when it is not; the Static.Branch constructor always builds a branch.
   */
  private final Message.Node messageNode;

  /**
   * Null unless set elsewhere; this class only returns it.
   */
  protected Message.Actual messageActual = null;

  /**
   * Builds a message that lives inside another message's tree. It has no port parent and no port
   * child capacity, and its message node is attached directly to _parent.
   */
  AbstractMessage(
      String _name,
      Message.Branch _parent,
      boolean _isOpaque,
      Integer initialCapacity,
      Location _location,
      Indirect.Branch _original,
      Dynamic.Node _dynamicNode,
      boolean hasMessage
    ) {
    super(
        _name,
        (Port.Branch)null, // _parent
        _isOpaque,
        null,
        _location,
        _original,
        _dynamicNode,
        false,
        null // portActual
      );

    if (hasMessage) {
      if (initialCapacity == null) {
        messageNode = new DefaultLeaf(_name, _parent, this);
      } else {
        messageNode = new DefaultBranch(_name, _parent, initialCapacity, this);
      }
    } else {
      messageNode = null;
    }
  }

  /**
   * Builds a message under a port branch. The port side gets initialCapacity only when hasMessage
   * is false, so children go into exactly one tree: with hasMessage true and capacity 4, the
   * message node is a DefaultBranch of capacity 4 and the port capacity is null. The message node
   * starts as a root.
   */
  AbstractMessage(
      String _name,
      Port.Branch _parent,
      boolean _isOpaque,
      Integer initialCapacity,
      Location _location,
      Indirect.Branch _original,
      Dynamic.Node _dynamicNode,
      Port.Actual _portActual,
      boolean hasMessage
    ) {
    super(
        _name,
        _parent,
        _isOpaque,
        hasMessage?(null):(initialCapacity),
        _location,
        _original,
        _dynamicNode,
        true,
        _portActual
      );

    if (hasMessage) {
      if (initialCapacity == null) {
        messageNode = new DefaultLeaf(_name, null, this);
      } else {
        messageNode = new DefaultBranch(_name, null, initialCapacity, this);
      }
    } else {
      messageNode = null;
    }
  }

  /**
   * Same split of child capacity as the port-branch constructor, but with a dynamic parent; the
   * message node starts as a root.
   */
  AbstractMessage(
      String _name,
      Dynamic.Branch _parent,
      boolean _isOpaque,
      Integer initialCapacity,
      Location _location,
      Indirect.Branch _original,
      Dynamic.Node _dynamicNode,
      Port.Actual _portActual,
      boolean hasMessage
    ) {
    super(
        _name,
        _parent,
        _isOpaque,
        hasMessage?(null):(initialCapacity),
        _location,
        _original,
        _dynamicNode,
        false,
        _portActual
      );

    if (hasMessage) {
      if (initialCapacity == null) {
        messageNode = new DefaultLeaf(_name, null, this);
      } else {
        messageNode = new DefaultBranch(_name, null, initialCapacity, this);
      }
    } else {
      messageNode = null;
    }
  }

  /**
   * Under a static parent the message node, when present, is always a DefaultBranch, even if
   * initialCapacity is null; the port side never gets a capacity.
   */
  AbstractMessage(
      String _name,
      Static.Branch _parent,
      boolean _isAlias,
      boolean _isOpaque,
      Integer initialCapacity,
      Location _location,
      Indirect.Branch _original,
      Dynamic.Node _dynamicNode,
      boolean hasMessage
    ) {
    super(
        _name,
        _parent,
        _isAlias,
        _isOpaque,
        null,
        _location,
        _original,
        _dynamicNode,
        false,
        null // portActual
      );

    if (hasMessage) {
      messageNode = new DefaultBranch(_name, null, initialCapacity, this);
    } else {
      messageNode = null;
    }
  }

  @Override
  void lockTree() {
    // Locks the message tree before the port tree.
    if (getMessageNode() != null) {
      getMessageNode().lockTree();
    }

    super.lockTree();
  }

  /**
   * Once resolved, each message on the path from the message-tree root down to this one has its
   * indirect node detached from its parent. The children of that node are then moved to the former
   * parent, one level up. The entries are copied into a Vector first because setParent changes the
   * entry set being looped over.
   */
  @Override
  void childrenModified() {
    if (isResolved() && getMessageNode() != null) {
      List<Message.Node> rootList = getMessageNode().getRootList();

      for (Message.Node messageNode : rootList) {
        Message message = messageNode.getMessage();

        if (messageNode.getMessage().getIndirectNode() != null) {
          Indirect.Branch parent = message.getIndirectNode().getParent();

          message.getIndirectNode().setParent(null);

          if (message.getIndirectNode() instanceof Indirect.Branch) {
            for (
                Map.Entry<String, Indirect.Node> entry :
                new Vector<Map.Entry<String, Indirect.Node>>(
                  ((Indirect.Branch)message.getIndirectNode()).entrySet()
                )
              ) {
              entry.getValue().setParent(parent);
            }
          }
        }
      }
    }

    super.childrenModified();
  }

  @Override
  public Message.Node getMessageNode() {
    return messageNode;
  }

  @Override
  public Message.Actual getMessageActual() {
    return messageActual;
  }

  /**
   * Each declaration is a list in which a Message sets the type, and each later Pair of name and
   * location declares a member copied by value into this message branch. For [M, ("a", l1), ("b",
   * l2)], two copies of M named a and b are added. Pairs before any Message are ignored, null
   * declarations are skipped, and names already found in the dynamic node go into duplicateMembers
   * instead.
   */
  @Override
  public void addDeclarationList(List declList) {
    for (Object declaration : declList) {
      Message message = null;

      if (declaration == null) {
        continue;
      }

      for (Object item : (List)declaration) {
        if (item instanceof Message) {
          message = (Message)item;
        } else if (
            message != null &&
            item instanceof Pair
          ) {
          if (((Dynamic.Branch)getDynamicNode()).get(((Pair<String, Location>)item).a) != null) {
            if (duplicateMembers == null) {
              duplicateMembers = new Vector<Pair<String, Location>>();
            }

            duplicateMembers.add(
                new Pair<String, Location>(
                    ((Pair<String, Location>)item).a,
                    ((Pair<String, Location>)item).b
                  )
              );
          } else {
            message.copy(
                ((Pair<String, Location>)item).a,
                (Message.Branch)getMessageNode(),
                message.isOpaque(),
                ((Pair<String, Location>)item).b,
                (Indirect.Branch)message.getIndirectNode(),
                true
              );
          }
        }
      }
    }
  }

  /**
   * Requires a message branch. Each Parameter in the list is copied by value under its own name
   * into the branch, and other items are ignored.
   */
  @Override
  public void addParameterList(List paramList) {
    if (! (getMessageNode() instanceof Message.Branch)) {
      throw new UnsupportedOperationException();
    }

    for (Object item : paramList) {
      if (item instanceof Parameter) {
        Parameter parameter = (Parameter)item;
        parameter.copy(
            parameter.getParameterNode().getName(),
            (Message.Branch)getMessageNode(),
            parameter.isOpaque(),
            parameter.getLocation(),
            (Indirect.Branch)parameter.getIndirectNode(),
            true
          );
      }
    }
  }

  @Override
  protected boolean finish(ResolveTable resolveTable) {
    // Logs OpaqueStaticMessage when this message is opaque, the root of its message tree has a
    // static node, and it is not a Message_Indirect. super.finish runs in every case and its
    // result is returned.
    if (
        isOpaque() &&
        getMessageNode() != null &&
        getMessageNode().getRoot().getMessage().getStaticNode() != null &&
        ! (this instanceof Message_Indirect)
      ) {
      resolveTable.log(
          new DefaultMessage(
              getDynamicNode().getLocation(),
              new UnresolvedMessageClass("OpaqueStaticMessage")
            )
        );
    }

    return super.finish(resolveTable);
  }

  /**
   * Copies each message child into the copy's message branch with the same name, opacity,
   * location, indirect node and byValue flag before the port-level copy runs; the copy must
   * already hold a message branch whenever this one does.
   */
  protected void childCopy(AbstractMessage copy, boolean byValue) {
    if (getMessageNode() instanceof Message.Branch) {
      for (Map.Entry<String, Message.Node> entry : (Message.Branch)getMessageNode()) {
        entry.getValue().getMessage().copy(
            entry.getKey(),
            (Message.Branch)copy.getMessageNode(),
            entry.getValue().getMessage().isOpaque(),
            entry.getValue().getMessage().getLocation(),
            (Indirect.Branch)entry.getValue().getMessage().getIndirectNode(),
            byValue
          );
      }
    }

    super.childCopy(copy, byValue);
  }

  /**
   * Each pair is an optional name and a parameter. The index advances on every entry, nulls
   * included, so an unnamed pair is called parameter#index by its position; [null, (null, p)]
   * gives "parameter#1". Each Parameter_Connection is created with the message branch as its
   * parent and is not kept here.
   */
  @Override
  public void addParameterConnections(List connList) {
    if (! (getMessageNode() instanceof Message.Branch)) {
      throw new UnsupportedOperationException();
    }

    int index = 0;

    for (Pair<String, Parameter> pair : ((List<Pair<String, Parameter>>)connList)) {
      if (pair == null) {
        index++;
        continue;
      }

      DynamicIdentifier left = new DynamicIdentifier((Location) null);

      if (pair.a == null) {
        left.add("parameter#" + index);
      } else {
        left.add(pair.a);
      }

      new Parameter_Connection(
          null,
          (Message.Branch)getMessageNode(),
          left,
          pair.b,
          pair.b.getLocation(),
          null
        );

      index++;
    }
  }
}
