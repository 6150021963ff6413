package syritec.rdl;

import syritec.error.Locatable;
import syritec.error.Location;

/**
 * A connection point of a platform, joined to others by links.
 */
public interface Terminal extends Dynamic {
	/**
	 * A tree node holding a terminal.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Terminal getTerminal();
	}

	/**
	 * A branch of the terminal tree.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	/**
	 * Link state of a terminal.
	 */
	public interface Actual {
		public Dynamic_Platform getPlatform();

		public End2EndLink getEnd2EndLink();
	}

	public Node getTerminalNode();

	public Actual getTerminalActual();

	public Terminal copy(String _name, Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);
}
