package syritec.hw;

/**
 * A multiplexer: out takes the value of the case whose target equals select. The cases are the
 * Dynamic_Logic children added after it, in order; a case without a target is the default.
 */
public class Dynamic_Mux extends AbstractDynamic {

	public Dynamic_Mux(final String _name, final Dynamic.Branch _parent, final Expression out, final Expression select) {
		// The parent is attached after naming, so the node never joins _parent unnamed.
		super(_name, null, -1, true);
		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		if (out != null) {
			out.copy("!out", (Dynamic.Branch) this.getDynamicNode());
		}
		if (select != null) {
			select.copy("!select", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// Out, select and the cases arrive through childCopy.
		final Dynamic_Mux retVal = new Dynamic_Mux(_name, _parent, null, null);
		this.childCopy(retVal);
		return retVal;
	}

	public Expression getOut() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!out");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

	public Expression getSelect() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!select");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

}
