/*
 * Holds one value expression as the child "!value" of a branch node. copy rebuilds the node empty
 * and lets childCopy copy that child. getValue returns null when the child is absent or is not an
 * expression.
 */
package syritec.hw;

public class Dynamic_Connection extends AbstractDynamic {

	public Dynamic_Connection(final String _name, final Dynamic.Branch _parent, final Expression value) {
		super(_name, _parent, 1, true);
		if (value != null) {
			value.copy("!value", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		final Dynamic_Connection retVal = new Dynamic_Connection(_name, _parent, (Expression) null);
		this.childCopy(retVal);
		return retVal;
	}

	public Expression getValue() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!value");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

}
