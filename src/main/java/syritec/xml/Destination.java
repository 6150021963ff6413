package syritec.xml;

import syritec.tree.DFS;

/**
 * Interface for a hierarchical data output.
 *
 */
public interface Destination extends DFS.Visitor<String, Node, Element, Attribute>,
	syritec.Destination
{
}
