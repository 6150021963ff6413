package syritec.hw;

/**
 * A register clocked on the rising edge of its clock: while reset is high it takes its reset value
 * (zero when none), else while enable is high (always, without an enable) it takes its input. The
 * signals are the children "!clock", "!reset", "!resetValue", "!enable", "!in" and "!out".
 */
public class Dynamic_Register extends AbstractDynamic {

	/**
	 * A flag named _name, width bits wide: set to 1 by set, cleared by reset, held otherwise.
	 */
	public Dynamic_Register(final String _name, final Dynamic.Branch _parent, final Expression clock, final Expression reset, final Expression set,
			final Expression width) {
		this(_name, _parent, clock, reset, null, set, new Expression_ConstantInt(1), width);
	}

	/**
	 * Drives out, which its caller declares.
	 */
	public Dynamic_Register(final String _name, final Dynamic.Branch _parent, final Expression clock, final Expression reset, final Expression enable,
			final Expression in, final Expression out) {
		this(_name == null ? null : "__REG_" + _name, _parent);
		this.store(clock, reset, null, enable, in, out);
	}

	/**
	 * Declares its output as a Reg wire named _name, width bits wide, beside itself.
	 */
	public Dynamic_Register(final String _name, final Dynamic.Branch _parent, final Expression clock, final Expression reset,
			final Expression resetValue, final Expression enable, final Expression in, final Expression width) {
		this(_name == null ? null : "__REG_" + _name, _parent);
		final Dynamic_Wire out = new Dynamic_Wire(_name, _parent, Dynamic_Wire.Type.Reg, width, "Registers");
		this.store(clock, reset, resetValue, enable, in, new Expression_Reference(out.getDynamicNode()));
	}

	/**
	 * The register's own node is keyed apart from _name, which is the name of the output it
	 * drives.
	 */
	private Dynamic_Register(final String _key, final Dynamic.Branch _parent) {
		// The parent is attached after naming, so the node never joins _parent unnamed.
		super(_key, null, 6, true);
		if (_key == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
	}

	private void store(final Expression clock, final Expression reset, final Expression resetValue, final Expression enable, final Expression in,
			final Expression out) {
		final Dynamic.Branch branch = (Dynamic.Branch) this.getDynamicNode();
		final String[] keys = { "!clock", "!reset", "!resetValue", "!enable", "!in", "!out" };
		final Expression[] values = { clock, reset, resetValue, enable, in, out };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				values[i].copy(keys[i], branch);
			}
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// The signals arrive through childCopy.
		final Dynamic_Register retVal = new Dynamic_Register(_name, _parent);
		this.childCopy(retVal);
		return retVal;
	}

	/**
	 * Returns null when the child is missing or not an expression.
	 */
	private Expression get(final String key) {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get(key);
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

	public Expression getClock() {
		return this.get("!clock");
	}

	public Expression getReset() {
		return this.get("!reset");
	}

	public Expression getResetValue() {
		return this.get("!resetValue");
	}

	public Expression getEnable() {
		return this.get("!enable");
	}

	public Expression getIn() {
		return this.get("!in");
	}

	public Expression getOut() {
		return this.get("!out");
	}

}
