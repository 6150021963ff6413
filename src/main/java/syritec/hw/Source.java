/*
 * Joins depth-first traversal over the dynamic node tree with syritec's Source contract.
 */
package syritec.hw;

import syritec.tree.DFS;

public interface Source extends DFS<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node>, syritec.Source {
	// Empty interface
}
