package syritec.rdl;

import syritec.Destination;

/**
 * A static destination provides an interface for dependency-based parsing. 
 * 
 * @see syritec.Destination
 * @see syritec.tree.DFS.Visitor
 */
public interface StaticDestination
extends Destination, syritec.tree.DFS.Visitor<String,Static.Node,Static.Branch,Static.Node>{
}
