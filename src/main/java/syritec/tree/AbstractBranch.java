/*
 * Implements a tree branch that is both a named node with a parent and an ordered map from names
 * to child nodes. Changes to the map, to a child's parent or to a child's name are mirrored on the
 * other side. put calls the child's setParent and setName, and those call back into put or remove
 * on this map. Early returns on an unchanged value, parent or name end that back-and-forth, and
 * registered listeners hear of each change.
 */
package syritec.tree;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractBranch<A,N extends Node<A,N,B>,B extends Branch<A,N,B>>
	extends OrderedHashMap<A,N>
	implements Branch<A,N,B>
{
	private static final long serialVersionUID=1L;
	
	/**
	 * Map entry whose setValue ties the stored node to the owning map, so changes made through an
	 * entry view also keep parents in step.
	 */
	protected static class NodeEntry<A,N extends Node<A,N,B>,B extends Branch<A,N,B>> 
		extends OrderedHashMap.Entry<A,N> 
	{
		private static final long serialVersionUID = 1L;
		
		public NodeEntry(A _key,N _value,B _branch) { super(_key,_value,(OrderedHashMap<A,N>) _branch); }
		
		/**
		 * This method sets the value of the map entry and overrides the default
		 * behavior to set the nodes' parent if it has been modified.
		 * 
		 * @param _value The value this entry should hold.
		 * 
		 * @return The old value that was in this entry.
		 */
		@Override
		public N setValue(N _value) {
			if(_value!=null) _value.setParent( (B) getMap());
			N oldValue = super.setValue(_value);
			// A replaced node is detached only when it differs from the new one, so storing the
			// same node again keeps its parent.
			if(oldValue!=null&&oldValue!=_value) oldValue.setParent(null);
			return oldValue;
		}
	}
	
	private A name;
	private B parent;
	private boolean locked = false;
	protected final Class<N> nodeClass;
	protected final Class<B> branchClass;
	protected List<Listener<A,N,B>> listeners = null;
	
	/**
	 * A negative capacity falls back to 11. When a parent is given, the branch stores itself there
	 * under its name at once, and Class.cast throws ClassCastException unless this object is an N.
	 */
	protected AbstractBranch(A _name,B _parent,int initialCapacity,Class<N> _nodeClass,Class<B> _branchClass) {
		super(initialCapacity<0?11:initialCapacity);
		name = _name;			// Set the name of the branch.
		parent = _parent;		// Set the parent of the branch; this may be null.
		nodeClass = _nodeClass;
		branchClass = _branchClass;
		if(parent!=null)
			parent.put(name, nodeClass.cast(this));
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AbstractBranch))
			return false;
		// XOR is true when exactly one name is null, so a named branch never equals an unnamed
		// one; after the names match, the map contents decide.
		if ( (((AbstractBranch) o).name == null) ^ (name == null))
			return false;
		if (name != null && !((AbstractBranch) o).name.equals(name))
			return false;
		if( super.equals(o))
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
		return (name == null?0:name.hashCode())^super.hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{")
				.append(name!=null?name+": ":"")
				.append(super.toString())
				.append("}")
				.toString();
	}
	
	@Override
	public N getRoot() {
		if(parent==null)
			return nodeClass.cast(this);
		else
			return parent.getRoot();
	}
	
	@Override
	public B getParent() {
		return parent;
	}
	
	@Override
	public void setParent(B _parent) {
		if(parent==_parent)
			return;
		B oldParent = parent;
		// The old parent is asked to remove this node only while it still maps the name to this
		// node. Clearing parent first makes the resulting setParent(null) callback stop at the
		// guard above.
		if ( parent != null && parent.get(name) == this)
		{
			parent=null;
			oldParent.remove(name);
		}
		
		parent = _parent;
		if(parent!=null)
			parent.put(name, nodeClass.cast(this));
		if(listeners!=null)
			for(Listener<A,N,B> listener : listeners)
				listener.setParent(oldParent,nodeClass.cast(this),parent);
	}
	
	@Override
	public A getName() {
		return name;
	}
	
	@Override
	public void setName(A _name) {
		if(name==_name)
			return;
		// Renaming is the only change here that checks the lock. The parent still holds this node
		// under the old key at this point, and it is moved to the new key below. parent is cleared
		// before remove, so the parent's callback to setParent(null) stops at its first guard.
		if(locked)
			throw new TreeLockedException();
		B oldParent = parent;
		parent = null;
		if(oldParent!=null)
			oldParent.remove(name);
		A oldName = name;
		name = _name;
		parent = oldParent;
		if(parent!=null)
			parent.put(name,nodeClass.cast(this));
		if(listeners!=null)
			for(Listener<A,N,B> listener : listeners)
				listener.setName(oldName,nodeClass.cast(this),name);
	}
	
	@Override
	public boolean isInternal() {
		if( parent==null || size()==0) return false;
		else return true;
	}
	
	@Override
	public boolean isLeaf() {
		if( this.size()==0) return true;
		else return false;
	}
	
	@Override
	public boolean isRoot() {
		if( parent==null) return true;
		else return false;
	}
	
	@Override
	public List<N> getRootList() {
		List<N> retVal;
		// The parent's list is filled first and this node is appended last, so the list runs from
		// the root down; for root/x/y it is [root, x, y].
		if(parent!=null) retVal = parent.getRootList();
		else retVal = new Vector<N>(10,10);
		retVal.add(nodeClass.cast(this));
		return retVal;
	}
	
	@Override
	public boolean isAncestor(N node) {
		if(this == node)
			return true;
		if(parent==null)
			return false;
		return parent.isAncestor(node);
	}
	
	@Override
	public void lockTree() {
		// The early return skips a subtree that is already locked; otherwise every child is locked
		// as well.
		if(locked)
			return;
		locked = true;
		
		for(Map.Entry<A,N> entry : this)
			entry.getValue().lockTree();
	}
	
	@Override
	public boolean isLocked() {
		return locked;
	}
	
	@Override
	public void addListener(Listener<A,N,B> _listener) {
		if(listeners==null)
			listeners = new Vector<>(1);
		if(_listener!=null && !listeners.contains(_listener))
			listeners.add(_listener);
	}
	
	@Override
	public boolean removeListener(Listener<A,N,B> _listener) {
		if(listeners==null)
			return false;
		boolean retVal = listeners.remove(_listener);
		if(listeners.size()<1)
			listeners = null;
		return retVal;
	}
	
	@Override
	public N put(A _key, N _value) {
		// Returning when the same node is already stored ends the recursion that the child's
		// setParent starts below.
		N oldNode =  super.get(_key);
		if(oldNode==_value)
			return oldNode;
		if(_value!=null) {
			// setParent may first store the child under its old name; setName then moves it to
			// _key.
			_value.setParent(this.branchClass.cast(this));
			_value.setName(_key);
		}
		super.put(_key,_value);
		if(listeners!=null) {
			for(Listener<A,N,B> listener : listeners) {
				listener.removeChild(this.branchClass.cast(this),oldNode);
				listener.addChild(this.branchClass.cast(this),_value);
			}
		}
		if(oldNode!=null) {
			// The old node is detached only after the map holds the new value, so its setParent
			// finds another node under the name and leaves the new entry alone.
			oldNode.setParent(null);
		}
		
		return oldNode;
	}
	
	@Override
	public N remove(Object _key) {
		// Removing before detaching means the child's setParent(null) finds nothing under its name
		// and does not call remove again.
		N oldNode = super.remove(_key);
		if(oldNode!=null) {
			oldNode.setParent(null);
			if(listeners!=null)
				for(Listener<A,N,B> listener : listeners)
					listener.removeChild(this.branchClass.cast(this),oldNode);
		}
		return oldNode;
	}
	
	@Override
	public void clear() {
		// Entries are copied first, because detaching a child calls remove on this map while it is
		// being iterated.
		for(Map.Entry<A,N> entry : new Vector<Map.Entry<A,N>>(entrySet()))
			entry.getValue().setParent(null);
		super.clear();
		if(listeners!=null)
			for(Listener<A,N,B> listener : listeners)
				listener.removeChild(this.branchClass.cast(this),null);
	}
	
	@Override
	protected Map.Entry<A, N> newEntry(A _key, N _value) {
		return new NodeEntry<>(_key,_value,this.branchClass.cast(this));
	}
}
