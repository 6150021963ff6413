package syritec.hw;

import java.util.LinkedHashMap;
import java.util.Map;

import syritec.util.Pair;

/**
 * A signal of a module: a port (Input, Output, Inout), a net (Wire) or a variable driven from a
 * clocked or combinational block (Reg). Its width is the "!width" child (none means one bit); its
 * other children are attributes, each named by its expression's name.
 */
public class Dynamic_Wire extends AbstractDynamic {

	public static enum Type {
		Wire, Reg, Input, Output, Inout;

		/**
		 * The direction seen from the other end of a connection: Input and Output swap, the rest
		 * stay.
		 */
		public Type opposite() {
			switch (this) {
			case Input:
				return Output;
			case Output:
				return Input;
			default:
				return this;
			}
		}
	}

	private final Type type;
	private final String group;

	public Dynamic_Wire(final String _name, final Dynamic.Branch _parent, final Type _type, final Expression width, final String _group,
			final Expression... attributes) {
		// The parent is attached after naming, so the node never joins _parent unnamed.
		super(_name, null, 1 + (attributes == null ? 0 : attributes.length), true);
		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		this.type = _type;
		this.group = _group;
		if (width != null) {
			width.copy("!width", (Dynamic.Branch) this.getDynamicNode());
		}
		if (attributes != null) {
			for (final Expression attribute : attributes) {
				attribute.copy(attribute.getExpressionNode().getName(), (Dynamic.Branch) this.getDynamicNode());
			}
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// Width and attributes arrive through childCopy.
		final Dynamic_Wire retVal = new Dynamic_Wire(_name, _parent, this.type, null, this.group);
		this.childCopy(retVal);
		return retVal;
	}

	public Type getType() {
		return this.type;
	}

	/**
	 * The name of the group of declarations this wire is written in; may be null.
	 */
	public String getGroup() {
		return this.group;
	}

	/**
	 * Returns the width expression (null for one bit) and its value (null when not constant).
	 */
	public Pair<Expression, Integer> getWidth() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!width");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			final Expression width = (Expression) node.getDynamic();
			return new Pair<Expression, Integer>(width, width.getInteger());
		}
		return new Pair<Expression, Integer>(null, 1);
	}

	/**
	 * Every child but the width, by attribute name.
	 */
	public Map<String, Expression> getAttributes() {
		final Map<String, Expression> attributes = new LinkedHashMap<String, Expression>();
		for (final Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) this.getDynamicNode()) {
			if (!entry.getKey().equals("!width") && (entry.getValue().getDynamic() instanceof Expression)) {
				attributes.put(entry.getKey(), (Expression) entry.getValue().getDynamic());
			}
		}
		return attributes;
	}

}
