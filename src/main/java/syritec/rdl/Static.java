package syritec.rdl;

import syritec.error.Locatable;

/**
 * All static objects will implement this interface. 
 */
public interface Static extends Locatable{
	///////////////////////////////////////////
	//Static node interface
	///////////////////////////////////////////
	/**
	 * A tree node holding a static object.
	 * 
	 * @see syritec.tree.Node
	 */
	public static interface Node 
	extends syritec.tree.Node<String,Node,Branch>, Locatable {
		/**
		 * Get the static object associated with this tree node
		 * 
		 * @return the associated static object
		 */
		public Static getStatic();
	}
	/**
	 * A branch using static entities.
	 */
	public interface Branch
	extends Node, syritec.tree.Branch<String,Node,Branch>{}
	///////////////////////////////////////////
	//Main Static interface
	///////////////////////////////////////////
	public Node getStaticNode();
}
