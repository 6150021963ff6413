package syritec.rdl;

import syritec.error.Locatable;
import syritec.error.Location;

/**
 * A named value of a unit, port, message or terminal; it can stand wherever a message or terminal
 * can.
 */
public interface Parameter extends Message, Terminal {
	/**
	 * A tree node holding a parameter.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Parameter getParameter();
	}

	/**
	 * A branch of the parameter tree.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	public Node getParameterNode();

	public Parameter copy(String _name, Branch _parent, Location _location, Indirect.Branch _original, boolean byValue);

	public Value getValue();

	public void setValue(Value _value);

	/**
	 * Drops a value that was only a default, so a connection can give the real one.
	 */
	public void removeDefault();

	/**
	 * The parameter this one takes its value from, or null.
	 */
	public Parameter getDefParam();

	public void setDefParam(Parameter defParam);
}
