package syritec.hw;

/**
 * A constant of a module, or, under an instance, the value an instance gives a parameter of its
 * module. A local one cannot be overridden from outside the module.
 */
public class Dynamic_Parameter extends AbstractDynamic {

	private final boolean local;
	private final String group;

	public Dynamic_Parameter(final String _name, final Dynamic.Branch _parent, final Expression value, final boolean _local, final String _group) {
		// Capacity 1 makes a branch, so the value can be stored as the "!value" child.
		super(_name, _parent, 1, true);
		this.local = _local;
		this.group = _group;
		if (value != null) {
			value.copy("!value", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// The value arrives through childCopy, not through the constructor.
		final Dynamic_Parameter retVal = new Dynamic_Parameter(_name, _parent, (Expression) null, this.local, this.group);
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

	public boolean isLocal() {
		return this.local;
	}

	/**
	 * The name of the group of declarations this parameter is written in; may be null.
	 */
	public String getGroup() {
		return this.group;
	}

}
