package syritec.tree;

/**
 * Tree node listener.
 * 
 * @param <A>	Node naming (key) type.
 * @param <N>	Real tree node implementation class, usually the most direct
 * 				implementor of Node.
 * @param <B>	Real Node branch implementation.
 */
public interface Listener<
A,
N extends Node<A, N, B>,
B extends Branch<A, N, B>
>
{
	/**
	 * Each change callback passes the old value before the target and the new value after it.
	 */
	void setName				(A oldName, N target, A newName);
	void setParent				(B oldParent, N target, B newParent);
	void removeChild			(B target, N removed);
	void addChild				(B target, N added);
	void changed				(N target);
}
