package syritec.rdl;

import syritec.Destination;

/**
 * A destination that is handed a dynamic tree, node by node.
 *
 * @see syritec.Destination
 * @see syritec.tree.DFS.Visitor
 */
public interface DynamicDestination
extends Destination, syritec.tree.DFS.Visitor<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node> {
}
