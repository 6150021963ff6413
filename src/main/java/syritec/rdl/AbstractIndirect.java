/*
 * Static objects gain an optional indirect tree node here. It is a branch linked under a given
 * original branch, with a generated name and no location.
 */
package syritec.rdl;

import syritec.error.Location;
import syritec.tree.AbstractBranch;

abstract class AbstractIndirect extends AbstractStatic implements Indirect {

	protected static class DefaultBranch extends AbstractBranch<String,Indirect.Node,Indirect.Branch> implements Indirect.Branch {

		private static final long serialVersionUID = 1L;

		private final AbstractIndirect indirect;

		protected DefaultBranch(Indirect.Branch _parent, Integer initialCapacity, AbstractIndirect _indirect) {
			// The name joins "UNNAMED_", the owner's hash code and a random hex number, so two
			// names are unlikely but not guaranteed to differ.
			super("UNNAMED_" + _indirect.hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())),_parent,initialCapacity,Indirect.Node.class,Indirect.Branch.class);
			indirect = _indirect;
		}

		public Indirect getIndirect() { return indirect; }

		public Location getLocation() { return null; }

	}

	private final Indirect.Node indirectNode;

	AbstractIndirect(Location _location, Indirect.Branch _original) {
		super(_location);
		// Without an original no node is made, so getIndirectNode can return null. namedMatch
		// checks for this.
		if (_original != null) indirectNode = new AbstractIndirect.DefaultBranch(_original,1,this);
		else indirectNode = null;
	}

	AbstractIndirect(String _name, Static.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name,_parent,null,_location);
		// Unlike the other constructor, this one always creates the node, even when _original is
		// null.
		indirectNode = new AbstractIndirect.DefaultBranch(_original,1,this);
	}

	public Indirect.Node getIndirectNode() { return indirectNode; }

}
