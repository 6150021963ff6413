package syritec.hw;

import syritec.error.Locatable;

/**
 * A value in the hardware tree: constants, references and operations. Besides its optional
 * dynamic node, every expression has a node in its own tree of operands.
 */
public interface Expression extends Dynamic {

	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {

		public Expression getExpression();

	}

	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {

	}

	public Node getExpressionNode();

	/**
	 * Returns a copy named _name under _parent in the operand tree, operands included.
	 */
	public Expression copy(String _name, Expression.Branch _parent);

	/**
	 * True when the value is known without running the hardware (constants, parameters).
	 */
	public boolean isConstant();

	/**
	 * Returns the value when it is a known integer, else null.
	 */
	public Integer getInteger();

	/**
	 * Returns the width in bits when it is known, else null.
	 */
	public Integer getWidth();

	/**
	 * True when both expressions are structurally the same value.
	 */
	public boolean isSame(Expression expression);

	/**
	 * Returns the node this expression refers to, or null when it refers to none.
	 */
	public Dynamic.Node resolveTarget();

	/**
	 * Returns this expression with the references to its innermost generate replaced by binding.
	 */
	public Expression bindGenerateReference(Expression binding);

}
