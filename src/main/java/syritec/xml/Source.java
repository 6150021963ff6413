/*
 * Interface for a tree source that is walked depth-first over XML nodes.
 */
package syritec.xml;

import syritec.tree.DFS;

public interface Source extends DFS<String, Node, Element, Attribute>,syritec.Source {}
