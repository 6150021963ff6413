/*
 * Builds a hardware expression node that applies one operator to child expressions, simplifying
 * while it builds. Each constructor names the node and attaches it, then load copies the operands
 * under it. Along the way load unwraps NOP operands, folds nested bit ranges and selects, and
 * flattens nested uses of the same associative operator. It also drops identity constants and
 * collapses the node to a single override constant. The operator load returns can differ from the
 * one requested, and that is what the node keeps. Width, constancy and structural equality are
 * then answered from the stored operator and its children.
 */
package syritec.hw;

import java.util.Map;

import syritec.util.Pair;

public class Expression_Operation extends AbstractExpression {
	/*****
	 * Operations
	 *****/
	public static enum Operation {
		BitNot(new String[] { "~", "" }, false, true),
		BitRange(new String[] { "", "[", ":", "]" }, false),
		BitSelect(new String[] { "", "[", "]" }, false),
		ArraySelect(new String[] { "", "[", "]" }, false),
		ShiftRight(new String[] { "(", " >> ", ")" }, false),
		ShiftLeft(new String[] { "(", " << ", ")" }, false),
		/**
		 * An operand equal to the identity is dropped (here -1 for BitAnd), and one equal to the
		 * override replaces the whole result (here 0 for BitAnd).
		 */
		BitAnd(new String[] { "(", " & ", ")" }, -1, 0),
		BitOr(new String[] { "(", " | ", ")" }, 0, -1),
		BitXor(new String[] { "(", " ^ ", ")" }, 0, null),
		Plus(new String[] { "(", " + ", ")" }, 0, null),
		// Not associative: a - (b - c) is not a - b - c, and 0 - a is not a.
		Minus(new String[] { "(", " - ", ")" }, false),
		Multiply(new String[] { "(", " * ", ")" }, 1, 0),
		/**
		 * Both values are null, so Concatenate only flattens nested concatenations and never drops
		 * or short-circuits an operand.
		 */
		Concatenate(new String[] { "{", ", ", "}" }, null, null),
		BitAndAll(new String[] { "&{", ", ", "}" }, true),
		BitOrAll(new String[] { "|{", ", ", "}" }, true),
		BitXorAll(new String[] { "^{", ", ", "}" }, true),
		Eq(new String[] { "(", " == ", ")" }, false),
		Neq(new String[] { "(", " != ", ")" }, false),
		Gt(new String[] { "(", " > ", ")" }, false),
		Lt(new String[] { "(", " < ", ")" }, false),
		Geq(new String[] { "(", " >= ", ")" }, false),
		Leq(new String[] { "(", " <= ", ")" }, false),
		Replicate(new String[] { "{", "{", "}}" }, false),
		List(new String[] { "\"", ", ", "\"" }, false),
		Ternary(new String[] { "", "?", ":", "" }, false),
		NOP(new String[] { "", "", "" }, true);
		/******
		 * Rules:
		 ******/
		public final boolean isAssociative;
		/**
		 * Text placed before, between and after the operands. For non-associative operators the
		 * operand count is this length minus one, with a minimum of one, so BitRange's four
		 * strings mean three operands.
		 */
		public final String[] opStrings;
		public final Integer identity;
		public final Integer override;
		public final boolean isUnary;

		private Operation(final String[] _opStrings, final boolean _isAssociative) {
			this.isAssociative = _isAssociative;
			this.opStrings = _opStrings;
			this.identity = null;
			this.override = null;
			this.isUnary = false;
		}

		/**
		 * Only BitNot passes true for unary.
		 */
		private Operation(final String[] _opStrings, final boolean _isAssociative, final boolean _isUnary) {
			this.isAssociative = _isAssociative;
			this.opStrings = _opStrings;
			this.identity = null;
			this.override = null;
			this.isUnary = _isUnary;
		}

		/**
		 * Operators with an identity or override are always associative and must have exactly a
		 * prefix, a separator and a suffix.
		 */
		private Operation(final String[] _opStrings, final Integer _identity, final Integer _override) {
			this.isAssociative = true;
			this.opStrings = _opStrings;
			this.identity = _identity;
			this.override = _override;
			this.isUnary = false;

			assert (opStrings.length == 3);
		}
	}

	/*****
	 * Constructors:
	 *****/
	public Expression_Operation(final Operation _operation, final Expression... expressions) {
		super((String) null, (Expression.Branch) null, 0, true);

		getExpressionNode().setName("UNNAMED_" + this.hashCode());

		operation = load(_operation, expressions);
	}

	public Expression_Operation(final String _name, final Expression.Branch _parent, final Operation _operation,
			final Expression... expressions) {
		// The parent is not passed to super; it is attached below, after naming.
		super(_name, (Expression.Branch) null, 0, true);

		if (_name == null) {
			// The parent's child count is read before this node joins it, so it counts existing
			// siblings only.
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			getExpressionNode().setName("UNNAMED_" + code);
		}

		if (_parent != null)
			getExpressionNode().setParent(_parent);

		// The field takes load's result, which may be simpler than requested, for example
		// BitSelect for a range with equal bounds.
		operation = load(_operation, expressions);
	}

	public Expression_Operation(final String _name, final Dynamic.Branch _parent, final Operation _operation,
			final Expression... expressions) {
		// Same steps as the expression-branch constructor, but the node is attached to the dynamic
		// tree and both node names are set alike.
		super(_name, (Dynamic.Branch) null, 0, true);

		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			getDynamicNode().setName("UNNAMED_" + code);
			getExpressionNode().setName("UNNAMED_" + code);
		}

		if (_parent != null)
			getDynamicNode().setParent(_parent);

		operation = load(_operation, expressions);
	}

	private Operation load(Operation operation, final Expression... expressions) {
		// Unwraps NOP operands repeatedly, so nested NOPs also vanish. Each entry of the caller's
		// array is replaced with the NOP's first child.
		for (int i = 0; i < expressions.length; ++i)
			while (expressions[i] instanceof Expression_Operation && ((Expression_Operation) expressions[i]).operation.equals(Operation.NOP))
				expressions[i] = ((Expression_Operation) expressions[i]).getExpressionNode().firstElement().getValue().getExpression();

		// Operands are value, high bound and low bound. The length guard skips folding when copy
		// builds a node with no operands.
		if (operation.equals(Operation.BitRange) && expressions.length > 0) {
			assert (expressions.length == 3);
			// For a range of a range, the base is copied first and both outer bounds are offset by
			// the inner low bound, so x[7:4][2:1] becomes x[2+4:1+4]. The method returns at once
			// because the children are already attached.
			if (expressions[0] instanceof Expression_Operation && ((Expression_Operation) expressions[0]).operation.equals(Operation.BitRange)) {
				((Expression_Operation) expressions[0]).getExpressionNode().get(0).getValue().getExpression().copy(null, getExpressionNode());
				new Expression_Operation(null, getExpressionNode(), Expression_Operation.Operation.Plus, expressions[1], ((Expression_Operation) expressions[0])
						.getExpressionNode().get(2).getValue().getExpression());
				new Expression_Operation(null, getExpressionNode(), Expression_Operation.Operation.Plus, expressions[2], ((Expression_Operation) expressions[0])
						.getExpressionNode().get(2).getValue().getExpression());

				return operation;
			} else if (expressions[1].isSame(expressions[2])) {
				// Equal bounds such as x[3:3] turn into the BitSelect x[3].
				return load(Operation.BitSelect, expressions[0], expressions[1]);
			}
		} else if (operation.equals(Operation.BitSelect) && expressions.length > 0) {
			final Integer subWidth = expressions[0].getWidth();
			// A zero index into an operand of known width below 2 is the whole operand, so the
			// node becomes a NOP around it.
			if (subWidth != null && subWidth < 2 && Integer.valueOf(0).equals(expressions[1].getInteger()))
				return load(Operation.NOP, expressions[0]);
			// Selecting from a range or select reselects from its base, with the index shifted by
			// the inner low bound or inner index, so x[7:4][1] becomes x[1+4].
			if (expressions[0] instanceof Expression_Operation
					&& (((Expression_Operation) expressions[0]).operation.equals(Operation.BitRange) || ((Expression_Operation) expressions[0]).operation
							.equals(Operation.BitSelect))) {
				return load(
						Operation.BitSelect,
						((Expression_Operation) expressions[0]).getExpressionNode().get(0).getValue().getExpression(),
						new Expression_Operation(Operation.Plus, expressions[1], ((Expression_Operation) expressions[0]).getExpressionNode()
								.get(((Expression_Operation) expressions[0]).operation.equals(Operation.BitSelect) ? 1 : 2).getValue().getExpression()));
			}
		}

		for (int i = 0; i < expressions.length; i++) {
			final Expression expression = expressions[i];
			// This branch handles an operand that is kept whole, because the operator is not
			// associative or the operand is a different operator.
			if (!operation.isAssociative || !(expression instanceof Expression_Operation)
					|| !operation.equals(((Expression_Operation) expression).operation)) {
				// An override constant clears everything kept so far and leaves only itself, so
				// Multiply(x, 0) keeps just 0. Otherwise an identity constant is skipped unless it
				// is the last operand and nothing has been kept: Plus(0, x) keeps x, and Plus(0,
				// 0) keeps one 0.
				if (operation.override != null
						&& (expression instanceof Expression_ConstantInt && operation.override.equals(expression.getInteger()))) {
					getExpressionNode().clear();
					expression.copy(null, getExpressionNode());
					return operation;
				} else if (!(operation.identity != null && expression instanceof Expression_ConstantInt && operation.identity.equals(expression.getInteger()))
						|| (i == expressions.length - 1 && getExpressionNode().size() < 1))
					expression.copy(null, getExpressionNode());
			} else
				for (final Map.Entry<String, Expression.Node> entry : ((Expression_Operation) expression).getExpressionNode())
					if (operation.override != null
							&& (entry.getValue().getExpression() instanceof Expression_ConstantInt && operation.override.equals(entry.getValue().getExpression()
									.getInteger()))) {
						getExpressionNode().clear();
						entry.getValue().getExpression().copy(null, getExpressionNode());
						return operation;
					} else if (!(operation.identity != null && entry.getValue().getExpression() instanceof Expression_ConstantInt && operation.identity
							.equals(entry.getValue().getExpression().getInteger()))) {
						// Children of a nested use of the same associative operator are copied
						// straight under this node, so BitAnd(BitAnd(a, b), c) has children a, b
						// and c.
						entry.getValue().getExpression().copy(null, getExpressionNode());
					}
		}

		// Checks the arity rule from opStrings for fixed-arity operators only; copy builds the node
		// with no operands and adds them after.
		assert (operation.isAssociative || expressions.length == 0 ? true : (expressions.length == Math.max(operation.opStrings.length - 1, 1)));

		return operation;
	}

	/*****
	 * Methods:
	 *****/
	@Override
	public Expression copy(final String _name, final Expression.Branch _parent) {
		// The copy is built with no operands, so load adds and folds nothing, and childCopy then
		// handles the children. The operator is carried over unchanged.
		final Expression_Operation retVal = new Expression_Operation(_name, _parent, operation);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(final String _name, final Dynamic.Branch _parent) {
		final Expression_Operation retVal = new Expression_Operation(_name, _parent, operation);
		childCopy(retVal);
		return retVal;
	}

	/*****
	 * Accessors:
	 *****/
	@Override
	public Expression.Branch getExpressionNode() {
		// Every constructor makes a branch (capacity 0), which holds the operands.
		return (Expression.Branch) super.getExpressionNode();
	}

	public Operation getOperation() {
		return operation;
	}

	/*****
	 * Expression Interface:
	 *****/
	@Override
	public boolean isConstant() {
		// A node with no children counts as constant.
		for (final Map.Entry<String, Expression.Node> entry : getExpressionNode())
			if (!entry.getValue().getExpression().isConstant())
				return false;

		return true;
	}

	@Override
	public Integer getInteger() {
		// Never folded to a number, even when isConstant is true.
		return null;
	}

	@Override
	public Integer getWidth() {
		// These operators always give one bit, NOP and ArraySelect report their first child's
		// width, and null means the width is unknown.
		if (operation.equals(Operation.BitSelect) || operation.equals(Operation.BitAndAll) || operation.equals(Operation.BitOrAll)
				|| operation.equals(Operation.BitXorAll) || operation.equals(Operation.Eq) || operation.equals(Operation.Neq)) {
			return 1;
		} else if (operation.equals(Operation.NOP)) {
			return getExpressionNode().firstElement().getValue().getExpression().getWidth();
		} else if (operation.equals(Operation.ArraySelect)) {
			return getExpressionNode().firstElement().getValue().getExpression().getWidth();
		} else
			return null;
	}

	@Override
	public Dynamic.Node resolveTarget() {
		return null;
	}

	@Override
	public boolean isSame(final Expression expression) {
		// Same operator and pairwise same children in order.
		if ((expression instanceof Expression_Operation) && ((Expression_Operation) expression).getOperation().equals(getOperation())) {
			for (final Pair.Iterator<Map.Entry<String, Expression.Node>, Map.Entry<String, Expression.Node>> i = new Pair.Iterator<Map.Entry<String, Expression.Node>, Map.Entry<String, Expression.Node>>(
					getExpressionNode(), ((Expression_Operation) expression).getExpressionNode()); i.hasNext();) {
				final Pair<Map.Entry<String, Expression.Node>, Map.Entry<String, Expression.Node>> pair = i.next();
				// A null on either side of a pair gives false.
				if (pair.a == null || pair.b == null)
					return false;
				else if (!pair.a.getValue().getExpression().isSame(pair.b.getValue().getExpression()))
					return false;
			}

			return true;
		} else
			return false;
	}

	/*****
	 * Members:
	 *****/
	private final Operation operation;
}
