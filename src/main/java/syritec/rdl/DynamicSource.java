package syritec.rdl;

import syritec.Source;

/**
 * A source that walks a dynamic tree into a downstream dynamic destination.
 *
 * @see syritec.Source
 * @see syritec.tree.DFS
 */
public interface DynamicSource
extends Source, syritec.tree.DFS<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node> {
}
