/*
 * Implements a childless tree node holding a name, a parent branch, a lock flag and listeners. Its
 * parent and name stay in step with the parent's map as a branch's do: setParent and setName put
 * this node into, or remove it from, the parent, whose put calls back until the early-return
 * guards stop it.
 */
package syritec.tree;

import java.util.List;
import java.util.Vector;

/**
 * A node that holds no children.
 *
 * @param <A> The type used as a name for the node.
 * @param <N> The node type.
 * @param <B> The branch type that can hold this node.
 */
public abstract class AbstractLeaf<A, N extends Node<A,N,B>, B extends Branch<A,N,B>> 
	implements Node<A,N,B> 
{

	private static final long serialVersionUID = 1L;
	private A name;
	private B parent;
	private boolean locked = false;
	protected final Class<N> nodeClass;
	
	protected List<Listener<A,N,B>> listeners = null;
	
	/**
	 * When a parent is given, the leaf stores itself there under its name during construction.
	 */
	protected AbstractLeaf(A _name,B _parent,Class<N> _nodeClass) {
		name = _name; 			// Set the node name.
		parent = _parent;		// Set the parent of the node, this may be null.
		nodeClass = _nodeClass;
		if(parent!=null)
			parent.put(name,nodeClass.cast(this));
	}
	
	@Override
	public boolean equals(Object _obj) {
		if(this==_obj) return true;
		if (!(_obj instanceof AbstractLeaf)) return false;
		if ( (((AbstractLeaf) _obj).name == null) ^ (name == null)) return false;
		// Only names are compared, so leaves with equal names are equal whatever their parents,
		// and two unnamed leaves are equal.
		if (name == null) return true;
		return ((AbstractLeaf) _obj).name.equals(name);
	}
	
	@Override
	public int hashCode() {
		return (name == null)?0:name.hashCode();
	}
	
	@Override
	public String toString() {
		return name.toString();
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
		// parent is cleared before remove, so the parent's callback to setParent(null) stops at
		// the first guard.
		if ( parent != null && parent.get(name) == this) {
			parent=null;
			oldParent.remove(name);
		}
		
		parent = _parent;
		if(parent!=null)
			parent.put(name,nodeClass.cast(this));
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
		// Renaming is the only change that checks the flag set by lockTree; the node is then moved
		// from the old key to the new one.
		if(locked)
			throw new TreeLockedException();
		// parent is cleared before remove, so the parent's callback to setParent(null) stops at
		// its first guard, and the leaf is put back under the new name below.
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
		return false;
	}
	
	@Override 
	public boolean isLeaf() {
		return true;
	}
	
	@Override
	public boolean isRoot() {
		if( parent==null ) return true;
		return false;
	}
	
	@Override
	public List<N> getRootList() {
		List<N> retVal;
		if(parent!=null) retVal = parent.getRootList();
		else retVal = new Vector<N>(10,10);
		retVal.add(nodeClass.cast(this));
		return retVal;
	}
	
	@Override
	public N getRoot() {
		if(parent==null) return nodeClass.cast(this);
		else return parent.getRoot();
	}
	
	@Override
	public boolean isAncestor(N _node) {
		if(this == _node) return true;
		if(parent == null) return false;
		return parent.isAncestor(_node);
	}
	
	@Override
	public void lockTree() {
		// Only this leaf's flag is set, since it has no children to lock.
		locked = true;
	}
	
	@Override
	public boolean isLocked() {
		return locked;
	}
	
	@Override
	public void addListener(Listener<A,N,B> _listener) {
		// The list is created lazily; null and duplicate listeners are ignored, and removing the
		// last listener sets the list back to null.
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
}
