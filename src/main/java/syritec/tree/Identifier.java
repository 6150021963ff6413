/*
 * Declares a serializable, cloneable list of names that also carries a base node and a parent
 * count, with get, set, prefix and resolve operations.
 */
package syritec.tree;

import java.io.Serializable;
import java.util.List;

public interface Identifier <
A,
N extends Node<A, N, B>,
B extends Branch<A, N, B>
>
extends
	List<A>,
	Serializable,
	Cloneable
{

//((( Accessors )))//
	
	N getBase();
	/**
	 * Set the base of the identifier.
	 */
	void setBase(N base);

	int getParentCount();
	void setParentCount(int parentCount);
	
//((( Operations )))//

	N get();
	boolean set(N node);
	void rootBase();
	boolean isPrefix(Identifier identifier);
	boolean resolve(int level);
	
}
