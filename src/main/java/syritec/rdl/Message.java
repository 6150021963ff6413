package syritec.rdl;

import syritec.error.Locatable;
import syritec.error.Location;

/**
 * The data carried by a channel (bits, structs, unions, arrays); a message is the leaf port.
 */
public interface Message extends Port {
	/**
	 * A tree node holding a message.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Message getMessage();
	}

	/**
	 * A branch of the message tree.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	/**
	 * The widths of a message once marshalled into bits.
	 */
	public interface Actual {
		public int getMaxDataWidth();

		public int getMaxTagWidth();

		public boolean isVariableWidth();
	}

	public Node getMessageNode();

	public Actual getMessageActual();

	public Message copy(String _name, Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);
}
