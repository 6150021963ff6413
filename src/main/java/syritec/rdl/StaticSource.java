package syritec.rdl;

import syritec.Source;

/**
 * A static source handles lookup operations from Static objects. 
 * If ever generator wants to access an operation, they would 
 * call a method on this object.
 * 
 * @see syritec.Source static source documentation
 * @see syritec.tree.DFS
 */
public interface StaticSource
extends Source, syritec.tree.DFS<String,Static.Node, Static.Branch, Static.Node>{
}
