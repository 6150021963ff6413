package syritec.hw;

import syritec.tree.DFS;

/**
 * A tree visitor over dynamic nodes that is also an syritec destination.
 */
public interface Destination extends DFS.Visitor<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node>, syritec.Destination {
}
