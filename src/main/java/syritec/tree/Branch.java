package syritec.tree;

/**
 * A branch is a subtype of a node.  This means it can be a member of a map as well
 * as contain other map of values self referentially.
 *
 * @param <A> The name type used to identify nodes.
 * @param <N> The node type held by this branch.
 * @param <B> The branch type, a subtype of Node that is also an ordered map.
 */
public interface Branch<A,N extends Node<A,N,B>,B extends Branch<A,N,B>> 
	extends OrderedMap<A,N>,Node<A,N,B>
{
	
}
