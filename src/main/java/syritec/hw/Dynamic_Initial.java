/*
 * Pairs a target and a value expression, stored as the children "!target" and "!value" of a
 * capacity-two branch. It is built, named and copied the same way as the other dynamic nodes.
 */
package syritec.hw;

public class Dynamic_Initial extends AbstractDynamic {

	public Dynamic_Initial(final Expression target, final Expression value) {
		super(null, null, 2, true);
		// Without a name the node gets "UNNAMED_", its hash code and a random hex value, and it
		// has no parent.
		this.getDynamicNode().setName("UNNAMED_" + this.hashCode() + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		if (target != null) {
			target.copy("!target", (Dynamic.Branch) this.getDynamicNode());
		}
		if (value != null) {
			value.copy("!value", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	public Dynamic_Initial(final String _name, final Dynamic.Branch _parent, final Expression target, final Expression value) {
		// The node is created detached and, when no name is given, named from the parent's size
		// XOR the hash code. It is then attached before the expressions are copied in.
		super(_name, null, 2, true);
		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		if (target != null) {
			target.copy("!target", (Dynamic.Branch) this.getDynamicNode());
		}
		if (value != null) {
			value.copy("!value", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// Both expressions start absent; childCopy then copies "!target" and "!value" from this
		// node.
		final Dynamic_Initial retVal = new Dynamic_Initial(_name, _parent, (Expression) null, (Expression) null);
		this.childCopy(retVal);
		return retVal;
	}

	/**
	 * Returns null when "!target" is missing or its owner is not an expression.
	 */
	public Expression getTarget() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!target");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

	public Expression getValue() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!value");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

}
