/*
 * Owners of string-named tree nodes that link back to them; copy rebuilds an owner under a given
 * name and parent.
 */
package syritec.hw;

import syritec.error.Locatable;

public interface Dynamic {

	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {

		public Dynamic getDynamic();

	}

	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {

	}

	public Node getDynamicNode();

	public Dynamic copy(String _name, Dynamic.Branch _parent);

}
