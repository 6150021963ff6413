package syritec.tree;

import java.io.Serializable;
import java.util.List;

/**
 * Tree Node interface. Defines the methods of a tree node.
 *
 * @param <A>	Naming attribute for the node.
 * @param <N>	Real tree node implementation class, usually the most specific
 * 				implementor of Node.
 * @param <B>	Real Branch implementation class for the tree.
 */
public interface Node<
A,
N extends Node<A, N, B>,
B extends Branch<A, N, B>
>
extends
	Serializable,
	Cloneable
{

//((( Accessors )))//

	N			getRoot();
	B			getParent();
	void		setParent(B parent);

	A			getName();
	void		setName(A name);

//((( Node management )))//

	boolean		isInternal();
	/**
	 * DFS tells branches from leaves by whether the node is a Branch instance, not by these flags.
	 */
	boolean		isLeaf();
	boolean		isRoot();
	List<N>		getRootList();
	boolean		isAncestor(N node);

	/**
	 * TreeLockedException is the error for changes to a locked tree.
	 */
	void		lockTree();
	boolean		isLocked();

//((( Listeners )))//

	void		addListener(Listener<A, N, B> l);
	boolean		removeListener(Listener<A, N, B> l);

}
