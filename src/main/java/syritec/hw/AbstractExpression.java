/*
 * Adds to the dynamic owner a second, separate tree of expression nodes: a leaf when no capacity
 * is given, a branch otherwise. Copying, locking and the search for generate references all
 * descend the expression branch recursively. bindGenerateReference combines these to put a binding
 * in place of the references tied to one generate.
 */
package syritec.hw;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import syritec.error.Location;
import syritec.tree.AbstractBranch;
import syritec.tree.AbstractLeaf;

abstract class AbstractExpression extends AbstractDynamic implements Expression {

	protected static class DefaultBranch extends AbstractBranch<String, Expression.Node, Expression.Branch> implements Expression.Branch {

		private static final long serialVersionUID = 1L;

		private final AbstractExpression expression;

		protected DefaultBranch(final String _name, final Expression.Branch _parent, final Integer initialCapacity, final AbstractExpression _expression) {
			super(_name, _parent, initialCapacity, Expression.Node.class, Expression.Branch.class);
			this.expression = _expression;
		}

		@Override
		public Expression getExpression() {
			return this.expression;
		}

		/**
		 * The location is measured in the dynamic tree, not the expression tree: it runs from the
		 * dynamic node of the expression at this tree's root to this expression's own dynamic
		 * node.
		 */
		@Override
		public Location getLocation() {
			return new DynamicIdentifier(this.getRoot().getExpression().getDynamicNode(), this.expression.getDynamicNode());
		}

	}

	protected static class DefaultLeaf extends AbstractLeaf<String, Expression.Node, Expression.Branch> implements Expression.Node {

		private static final long serialVersionUID = 1L;

		private final Expression expression;

		protected DefaultLeaf(final String _name, final Expression.Branch _parent, final Expression _expression) {
			super(_name, _parent, Expression.Node.class);
			this.expression = _expression;
		}

		@Override
		public Expression getExpression() {
			return this.expression;
		}

		@Override
		public Location getLocation() {
			return new DynamicIdentifier(this.getRoot().getExpression().getDynamicNode(), this.expression.getDynamicNode());
		}

	}

	private final Expression.Node expressionNode;

	/**
	 * This constructor never calls an AbstractDynamic constructor explicitly, so the implicit
	 * no-argument one leaves the dynamic node null. The expression node hangs under the expression
	 * parent.
	 */
	public AbstractExpression(final String _name, final Expression.Branch _parent, final Integer initialCapacity, final boolean hasExpression) {
		if (hasExpression) {
			if (initialCapacity == null) {
				this.expressionNode = new DefaultLeaf(_name, _parent, this);
			}
			else {
				this.expressionNode = new DefaultBranch(_name, _parent, initialCapacity, this);
			}
		}
		else {
			this.expressionNode = null;
		}
	}

	/**
	 * The dynamic node is always a leaf under the dynamic parent. The expression node gets no
	 * parent, so this expression starts its own expression tree.
	 */
	public AbstractExpression(final String _name, final Dynamic.Branch _parent, final Integer initialCapacity, final boolean hasExpression) {
		super(_name, _parent, null, true);
		if (hasExpression) {
			if (initialCapacity == null) {
				this.expressionNode = new DefaultLeaf(_name, null, this);
			}
			else {
				this.expressionNode = new DefaultBranch(_name, null, initialCapacity, this);
			}
		}
		else {
			this.expressionNode = null;
		}
	}

	@Override
	public Expression.Node getExpressionNode() {
		return this.expressionNode;
	}

	/**
	 * Locks the expression tree first, then the dynamic node, each when there is one.
	 */
	@Override
	public void lockTree() {
		if (this.getExpressionNode() != null) {
			this.getExpressionNode().lockTree();
		}
		if (this.getDynamicNode() != null) {
			super.lockTree();
		}
	}

	/**
	 * Expression children are copied before dynamic children, and each goes under the same key in
	 * the copy's nodes.
	 */
	protected void childCopy(final AbstractExpression copy) {
		if (this.getExpressionNode() instanceof DefaultBranch) {
			for (final Map.Entry<String, Expression.Node> entry : (Expression.Branch) this.getExpressionNode()) {
				entry.getValue().getExpression().copy(entry.getKey(), (Expression.Branch) copy.getExpressionNode());
			}
		}
		super.childCopy(copy);
	}

	/**
	 * Only descends expression branches; this level adds no entries itself.
	 */
	protected void buildGenerateMap(final Map<Dynamic_Generate, List<Expression_Reference>> generateMap) {
		if (!(this.getExpressionNode() instanceof Expression.Branch)) {
			return;
		}
		for (final Map.Entry<String, Expression.Node> entry : (Expression.Branch) this.getExpressionNode()) {
			((AbstractExpression) entry.getValue().getExpression()).buildGenerateMap(generateMap);
		}
	}

	@Override
	public Expression bindGenerateReference(final Expression binding) {
		// Works on a detached copy, so the substitution leaves the original tree unchanged.
		final AbstractExpression retVal = (AbstractExpression) this.copy((String) null, (Expression.Branch) null);
		final Map<Dynamic_Generate, List<Expression_Reference>> generateMap = new IdentityHashMap<Dynamic_Generate, List<Expression_Reference>>();
		retVal.buildGenerateMap(generateMap);
		Dynamic_Generate generate = null;
		// IdentityHashMap iteration order is unspecified. The held generate is replaced whenever
		// the current one's node reports isAncestor of the held generate's node.
		for (final Dynamic_Generate current : generateMap.keySet()) {
			if (generate == null) {
				generate = current;
				continue;
			}
			if (current.getDynamicNode().isAncestor(generate.getDynamicNode())) {
				generate = current;
			}
		}
		// With no generate references, the original expression is returned rather than the copy.
		if (generate == null) {
			return this;
		}
		// For each reference to the chosen generate, a copy of binding is put under the
		// reference's name in the reference's parent branch.
		for (final Expression_Reference reference : generateMap.get(generate)) {
			binding.copy(reference.getExpressionNode().getName(), reference.getExpressionNode().getParent());
		}
		return retVal;
	}

}
