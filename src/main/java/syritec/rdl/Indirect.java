package syritec.rdl;

import syritec.error.Locatable;

/**
 * A static that sits in an indirect tree, linking every copy to the object it was copied from, so
 * a copy can be traced back to its declaration.
 */
public interface Indirect extends Static {
	/**
	 * A tree node holding an indirect object.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Indirect getIndirect();
	}

	/**
	 * A branch of the indirect tree: its children are the copies made from its object.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	public Node getIndirectNode();
}
