/*
 * A generate node that stores its bound expression as "!bound" and is built and named like an
 * array node. The static helpers wrap an expression in array selections indexed by references to a
 * generate. They use either that generate alone or the whole chain of directly enclosing
 * generates.
 */
package syritec.hw;

import java.util.LinkedList;

public class Dynamic_Generate extends AbstractDynamic {

	/**
	 * The node is detached and named from its hash code plus a random hex value.
	 */
	public Dynamic_Generate(final Expression bound) {
		super(null, null, 2, true);
		this.getDynamicNode().setName("UNNAMED_" + this.hashCode() + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		if (bound != null) {
			bound.copy("!bound", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	public Dynamic_Generate(final String _name, final Dynamic.Branch _parent, final Expression bound) {
		super(_name, null, 2, true);
		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		if (bound != null) {
			bound.copy("!bound", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		final Dynamic_Generate retVal = new Dynamic_Generate(_name, _parent, (Expression) null);
		this.childCopy(retVal);
		return retVal;
	}

	public Expression getBound() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!bound");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

	public static Expression generateReferences(final Expression expression, final Dynamic_Generate generate) {
		if (generate == null) {
			return expression;
		}
		// References are collected innermost first with addFirst, so g2 inside g1 gives [ref g1,
		// ref g2]. An expression E then becomes ArraySelect(ArraySelect(E, ref g1), ref g2).
		final LinkedList<Expression> indexList = new LinkedList<Expression>();
		Dynamic.Node node = generate.getDynamicNode();
		indexList.addFirst(new Expression_Reference(generate.getDynamicNode()));
		// Climbing stops at the first parent whose owner is not a generate.
		while ((node.getParent() != null) && (node.getParent().getDynamic() instanceof Dynamic_Generate)) {
			node = node.getParent();
			indexList.addFirst(new Expression_Reference(node));
		}
		Expression retVal = expression;
		for (final Expression index : indexList) {
			retVal = new Expression_Operation(Expression_Operation.Operation.ArraySelect, retVal, index);
		}
		return retVal;
	}

	/**
	 * Single level: only the given generate's reference is used, whatever encloses it.
	 */
	public static Expression generateReference(final Expression expression, final Dynamic_Generate generate) {
		if (generate == null) {
			return expression;
		}
		return new Expression_Operation(Expression_Operation.Operation.ArraySelect, expression, new Expression_Reference(generate.getDynamicNode()));
	}

}
