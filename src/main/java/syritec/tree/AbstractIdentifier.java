/*
 * Stores a path as a list of names, plus a base node and a number of parent steps to climb first;
 * -1 means start at the root of the base's tree. The constructors build that path from a pair of
 * nodes or from a separated string. get and set walk the path from the base, resolve folds a
 * leading part of it into a new base, and rootBase rewrites it from the root. Equality and hashing
 * cover the names, the parent count and the base.
 */
package syritec.tree;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Part of RDLC 2 Tree library
 * 
 * An identifier is a list of names that locates a node relative to a base node,
 * after moving up a number of parents, or from the root when the parent count is -1.
 *
 * @param <A> The type used as a name for the object in the list.
 * @param <N> The type of \ref Node this can reference.
 * @param <B> The type of \ref Branch this can resolve.
 */
public class AbstractIdentifier<A,N extends Node<A,N,B>,B extends Branch<A,N,B>>
	extends Vector<A>
	implements Identifier<A,N,B>
{
	private static final long serialVersionUID = 1L;
	private N base = null;
	/**
	 * get, set and resolve treat any negative count as starting at the root; only the int
	 * constructor normalises negatives to -1.
	 */
	private int parentCount = 0;
	
	protected final Class<B> branchClass;
	protected final Class<N> nodeClass;
	
	public AbstractIdentifier(Class<B> _branchClass,Class<N> _nodeClass) {
		branchClass = _branchClass;
		nodeClass = _nodeClass;
	}
	
	public AbstractIdentifier(N _base,int _parentCount,Class<B> _branchClass,Class<N> _nodeClass) {
		base = _base;
		parentCount = _parentCount;
		if(parentCount<0) parentCount = -1;
		branchClass = _branchClass;
		nodeClass = _nodeClass;
	}
	
	/**
	 * Builds the path from _base to _node through their deepest shared ancestor. Example: base
	 * root/x/y and node root/x/z give [root, x, y] and [root, x, z]; these first differ at y, so
	 * parentCount becomes 1 and z is added. When one node is an ancestor of the other, no
	 * difference is found and the leftover entries supply the count or the names.
	 */
	public AbstractIdentifier(N _base,N _node,Class<B> _branchClass,Class<N> _nodeClass) {
		base = _base;
		branchClass = _branchClass;
		nodeClass = _nodeClass;
		
		// Step 1: Compare the two nodes to see where they differ.
		// Create a list of their parents going back to the root parent.
		List<N> baseList = _base.getRootList();
		List<N> nodeList = _node.getRootList();
		
		// Verify that they're in the same branch.
		if(!baseList.get(0).equals(nodeList.get(0))) {
			throw new UnsupportedOperationException("The branch and node do not share a common parent.");
		}
		
		// Pre-define variables.
		Iterator<N> baseIter = baseList.iterator();
		Iterator<N> nodeIter = nodeList.iterator();
		N baseCurr=null;
		N nodeCurr=null;
		
		while(baseIter.hasNext() && nodeIter.hasNext()) {
			
			// Get the next value of each list.
			baseCurr = baseIter.next();
			nodeCurr = nodeIter.next();
			
			// Test to see if they differ.
			if(!baseCurr.equals(nodeCurr)) {
				// The differing base entry is the first parent step, so counting starts at 1, and
				// the loop below adds one step for each deeper base entry.
				parentCount = 1;
				// Adds the name from node to the list.
				add( nodeCurr.getName() );
				// Break from the loop above as we no longer want comparisons.
				break;
			}
		}
		
		// If any of the baseIterator has more elements, count them.
		while(baseIter.hasNext()) { baseIter.next(); parentCount++; }
		
		// Add the rest from the nodeIterator.
		while(nodeIter.hasNext()) {
			add(nodeIter.next().getName());
		}
			
		
	}
	
	/**
	 * This constructor reads the names from the given string, split on the given separator.
	 * 
	 * Without a parent reference:
	 * - If the string starts with a separator and the next value is an integer,
	 *   that value is the parentCount.
	 * - If the string starts with a separator and the next value isn't an integer,
	 *   the parentCount is -1 which means the name is given from the root.
	 * - Otherwise the parentCount is 0.
	 * The remaining values are added as names.
	 * 
	 * With a parent reference, empty values are skipped and each parent reference
	 * removes the last name, or raises the parentCount when no names are left.
	 * 
	 * @param _base The node this identifier is relative to.
	 * @param string The RDL Identifier to be parsed.
	 * @param separator The separator to be used when splitting names.
	 * @param parentReference The name that refers to a parent, or null.
	 */
	protected AbstractIdentifier(N _base,String string,String separator,String parentReference,Class<B> _branchClass,Class<N> _nodeClass) {
		base = _base;
		branchClass = _branchClass;
		nodeClass = _nodeClass;
		
		if(string==null) {
			parentCount = 0;
			return;
		}
		
		// \Q and \E quote the separator, so characters such as . or | match literally;
		// String.split drops trailing empty strings.
		String[] array = string.split("\\Q"+separator+"\\E");
		
		if(parentReference==null) {
		
			// If the list starts with the name, otherwise it has a parentCount.
			int i=0;
			// A leading separator yields an empty first element. With separator "/", the string
			// "/2/a" gives parentCount 2 and the name a, while "/a" fails to parse and gives -1
			// and the name a. An empty string splits to [""], reading array[1] throws and is
			// caught, and the result is -1 with no names.
			if(array.length > 0 && array[0].equals("")) {
				i=1;
				try {
					parentCount = Integer.parseInt(array[1]);
					i=2;
				} catch(Exception e) {
					parentCount = -1;
				}
			} else {
				parentCount = 0;
			}
		
			for(; i<array.length; i++) {
				add((A)array[i]);
			}
		} else {
			
			parentCount = 0;
			
			// Empty values are skipped, so here a leading separator does not mean the root.
			// Example: "a/../../b" with "..": a is added, the first ".." removes it, the second
			// raises parentCount to 1, and b is added.
			for(int i=0; i<array.length; i++) {
				if(array[i].equals(""))
					continue;
				
				if(array[i].equals(parentReference)) {
					if(size()<1) {
						parentCount++;
					} else {
						remove(size()-1);
					}
				} else {
					add((A)array[i]);
				}
			}
		}
	}
	
	/**
	 * This method returns the hash code for this object.  It is important to recall
	 * that this object is a vector and the hash code depends on the values.
	 * The result also depends on the parent count and the hash code of the base.
	 * 
	 * @return Returns the integer result as the hash code.
	 */
	public int hashCode() {
		return super.hashCode() ^ getParentCount() ^ ( (getBase()==null)?0:getBase().hashCode());
	}
	
	/**
	 * This method compares two objects for equality.
	 * The given object must be an AbstractIdentifier with the same parent count,
	 * an equal base and equal names in the list.
	 * 
	 * @param o The object used for equality comparison
	 * 
	 * @return TRUE if equal otherwise FALSE
	 */
	public boolean equals(Object o) {
		if (	o instanceof AbstractIdentifier && 
				( (AbstractIdentifier<?,?,?>) o).getParentCount()==getParentCount() &&
				( (getBase()==null)?(((AbstractIdentifier<?,?,?>)o).getBase()==null):getBase().equals( ((AbstractIdentifier<?,?,?>)o).getBase())) &&
				super.equals(o)
			)
		{
			return true;
		}
		else return false;
	}
	
	/**
	 * This method returns a string representation of the object.
	 * For identifiers, a string representation will generally represent from the 
	 * stored data.  Since this is a list, it is advised to override this method
	 * as elements in list will produce a comma separated list in this case.
	 * 
	 * @return The string representation of the object.
	 */
	public String toString() {
		if(base!=null)
			return new StringBuilder()
								.append("<")
								.append(base.toString())
								.append(" ")
								.append(parentCount)
								.append(" ")
								.append(super.toString())
								.append(">")
								.toString();
		return new StringBuilder()
				.append("< NoBase ")
				.append(parentCount)
				.append(" ")
				.append(super.toString())
				.append(">")
				.toString();
	}
	
	public N getBase() {
		return base;
	}
	
	public void setBase(N _base) {
		base = _base;
	}
	
	public int getParentCount() {
		return parentCount;
	}
		
	public void setParentCount(int _parentCount) {
		parentCount=_parentCount;
	}
	
	/**
	 * A non-null base is required. The method returns null when a null or non-branch node is
	 * reached before a name is used. With no names, it returns the node reached after the parent
	 * steps.
	 */
	public N get() {
		Node<A,N,B> curr = base;
		
		// Get parents if necessary.
		if(getParentCount()>=0)
			for(int i=0; i<parentCount;i++)
				curr=curr.getParent();
		else
			curr = curr.getRoot();
		
		// Find all of the children if necessary.
		for(A name : this) {
			if(curr==null || !(curr instanceof Branch))
				return null;
			else
				curr = ((Branch<A,N,B>)curr).get(name);
		}
		return nodeClass.cast(curr);
	}
	
	/**
	 * Walks to the start node as get does, then follows every name except the last through
	 * existing branches. A missing branch throws. _node is put under the last name, and a null
	 * _node changes nothing. The result is false on every path.
	 */
	public boolean set(N _node) {
		Node<A,N,B> node = base;
		// Get the node's parent that we want to set.
		if(getParentCount()>=0)
			for(int i=0; i<parentCount;i++)
				node=node.getParent();
		else
			node = node.getRoot();
		
		B branch = branchClass.cast(node);
		for(Iterator<A> i=this.iterator(); i.hasNext(); ) {
			A name = i.next();
			if( i.hasNext()) {
				if( branch.get(name) == null) {
					throw new UnsupportedOperationException("set() cannot create new branches in the default implementation.  It must be overridden.");
				}
				branch = branchClass.cast(branch.get(name));
			} else if(_node!=null) {
				// Place the given node under the last name.
				branch.put(name,_node);
			}
		}
		
		return false;
	}
	
	/**
	 * Climbs the parent steps first, then prepends each name passed while climbing, so base ends at
	 * the root with names leading down from it and parentCount 0. Example: base y in root/x/y with
	 * names [z] becomes base root with [x, y, z]; with parentCount 1 it becomes [x, z].
	 */
	public void rootBase() {
		if(base==null)
			return;
		if(parentCount<0)
			base = base.getRoot();
		for(; parentCount>0; parentCount--)
			base = nodeClass.cast(base.getParent());
		parentCount = 0;
		while(base.getParent()!=null) {
			add(0,base.getName());
			base = nodeClass.cast(base.getParent());
		}
	}
	
	public boolean isPrefix(Identifier identifier) {
		// Bases are compared by reference rather than equals, and an identifier counts as a prefix
		// of itself.
		if( this.getBase() != identifier.getBase()) return false;
		if( this.getParentCount() != identifier.getParentCount()) return false;
		if( this.size() < identifier.size()) return false;
		
		for(int i=0; i<identifier.size(); i++) {
			if(!this.get(i).equals(identifier.get(i)))
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean resolve(int count) {
		// subList is a view, read fully before removeRange changes the list, and it throws
		// IndexOutOfBoundsException when count exceeds size. Example: names [x, y, z] with count 2
		// move the base to y and leave [z] with parentCount 0. A false result leaves the
		// identifier unchanged.
		List<A> resolveList = subList(0,count);
		Node<A,N,B> curr = base;
		
		// Get parents if necessary.
		if(getParentCount()>=0)
			for(int i=0; i<parentCount;i++)
				curr=curr.getParent();
		else
			curr = curr.getRoot();
		
		// Find all of the children if necessary.
		for(A name : resolveList) {
			if(curr==null || !(curr instanceof Branch))
				return false;
			else
				curr = ((Branch<A,N,B>)curr).get(name);
		}
		// A last name with no child leaves curr null, which fails as well.
		if(curr==null)
			return false;
		
		this.setParentCount(0);
		this.setBase(nodeClass.cast(curr));
		this.removeRange(0, count);
		return true;
	}
	
}
