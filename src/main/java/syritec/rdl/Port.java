package syritec.rdl;

import java.util.List;

import syritec.error.Locatable;
import syritec.error.Location;

/**
 * A connection point of a unit: the port tree follows the declared structure, the actual holds
 * direction and connection state.
 */
public interface Port extends Dynamic {
	/**
	 * A tree node holding a port.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Port getPort();
	}

	/**
	 * A branch of the port tree.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	/**
	 * Direction, optionality and connection state of a port.
	 */
	public interface Actual {
		public Terminal getTerminal();

		public Dynamic_Unit getUnit();

		public End2EndChannel getEnd2EndChannel();

		public boolean isConnected();

		public boolean isCovariant();

		public boolean isOptional();

		public void setOptional(boolean _isOptional);

		public boolean isInput();

		public boolean isOutput();

		public boolean isLeafPort();

		public boolean isTotalOptional();
	}

	public Node getPortNode();

	public Actual getPortActual();

	public boolean isAlias();

	public Port copy(String _name, Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);

	/**
	 * Copies this port as a declaration; an alias declaration matches any port of the declaration
	 * it names.
	 */
	public Port copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);

	public void addDeclarationList(List declList);

	public void addParameterList(List paramList);

	public void addParameterConnections(List connList);
}
