/*
 * Wraps a Dynamic.Node as an expression that refers to it, and answers value, width and constancy
 * by looking through to whatever that node holds. Constructors refuse a null target and, when no
 * name is given, generate one with a random hex suffix. Copies point at the same target node.
 * buildGenerateMap collects references whose target is a Dynamic_Generate into a map supplied by
 * the caller.
 */
package syritec.hw;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Expression_Reference extends AbstractExpression {
	/*****
	 * Constructors:
	 *****/
	public Expression_Reference(final Dynamic.Node _target) {
		super((String) null, (Expression.Branch) null, (Integer) null, true);

		// A null target is refused up front because every query dereferences it.
		if (_target == null)
			throw new NullPointerException();

		// Hash code plus a random hex part makes collisions between unnamed references unlikely.
		getExpressionNode().setName("UNNAMED_" + this.hashCode() + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));

		target = _target;
	}

	public Expression_Reference(final String _name, final Expression.Branch _parent, final Dynamic.Node _target) {
		super(_name, (Expression.Branch) null, (Integer) null, true);

		if (_target == null)
			throw new NullPointerException();

		if (_name == null) {
			// The parent's size is read before this node is attached to it.
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}

		if (_parent != null)
			getExpressionNode().setParent(_parent);

		target = _target;
	}

	public Expression_Reference(final String _name, final Dynamic.Branch _parent, final Dynamic.Node _target) {
		super(_name, (Dynamic.Branch) null, (Integer) null, true);

		if (_target == null)
			throw new NullPointerException();

		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
			// The expression node takes the same generated name as the dynamic node.
			getExpressionNode().setName(getDynamicNode().getName());
		}

		if (_parent != null)
			getDynamicNode().setParent(_parent);

		target = _target;
	}

	/*****
	 * Methods:
	 *****/
	@Override
	public Expression copy(final String _name, final Expression.Branch _parent) {
		// The copy refers to the same target node, not a copy of it.
		final Expression_Reference retVal = new Expression_Reference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	@Override
	public Expression copy(final String _name, final Dynamic.Branch _parent) {
		final Expression_Reference retVal = new Expression_Reference(_name, _parent, target);
		childCopy(retVal);
		return retVal;
	}

	public DynamicIdentifier getTarget() {
		// The identifier starts from the dynamic root, reached through the root of this
		// expression's tree, and is resolved with argument 1 before being returned.
		final DynamicIdentifier dynamicID = new DynamicIdentifier(getExpressionNode().getRoot().getExpression().getDynamicNode().getRoot(), target);
		dynamicID.resolve(1);
		return dynamicID;
	}

	/*****
	 * Expression Interface:
	 *****/
	@Override
	public boolean isConstant() {
		// Constant when the target holds a constant int or string, a constant operation, or a
		// parameter.
		if (target.getDynamic() instanceof Expression_ConstantInt || target.getDynamic() instanceof Expression_ConstantString
				|| (target.getDynamic() instanceof Expression_Operation && ((Expression_Operation) target.getDynamic()).isConstant())
				|| target.getDynamic() instanceof Dynamic_Parameter)
			return true;
		else
			return false;
	}

	@Override
	public Integer getInteger() {
		// Expression targets answer for themselves, parameters answer through their value, and any
		// other target has no known integer.
		if (target.getDynamic() instanceof Expression)
			return ((Expression) target.getDynamic()).getInteger();
		else if (target.getDynamic() instanceof Dynamic_Parameter)
			return ((Dynamic_Parameter) target.getDynamic()).getValue().getInteger();
		else
			return null;
	}

	@Override
	public Integer getWidth() {
		// Wires report the second element of their width pair.
		if (target.getDynamic() instanceof Expression)
			return ((Expression) target.getDynamic()).getWidth();
		else if (target.getDynamic() instanceof Dynamic_Parameter)
			return ((Dynamic_Parameter) target.getDynamic()).getValue().getWidth();
		else if (target.getDynamic() instanceof Dynamic_Wire)
			return ((Dynamic_Wire) target.getDynamic()).getWidth().b;
		else if (target.getDynamic() instanceof Dynamic_Array) {
			// Arrays are descended one level per pass, taking the first child whose key does not
			// start with '!', until a non-array element is reached; its width is the result.
			Dynamic current = target.getDynamic();
			// Descend to the element type, skipping entries whose key starts with '!'
			while (current instanceof Dynamic_Array)
				for (final Iterator<Map.Entry<String, Dynamic.Node>> i = ((Dynamic.Branch) current.getDynamicNode()).iterator(); i.hasNext();) {
					final Map.Entry<String, Dynamic.Node> entry = i.next();
					if (entry.getKey().charAt(0) == '!')
						continue;

					current = entry.getValue().getDynamic();
					break;
				}

			if (current instanceof Dynamic_Parameter)
				return ((Dynamic_Parameter) current).getValue().getWidth();
			else if (current instanceof Dynamic_Wire)
				return ((Dynamic_Wire) current).getWidth().b;
			else
				return null;
		} else
			return null;
	}

	@Override
	public boolean isSame(final Expression expression) {
		// Same only when both refer to the very same node object, not merely an equal one.
		if ((expression instanceof Expression_Reference) && ((Expression_Reference) expression).target == target)
			return true;
		else
			return false;
	}

	@Override
	public Dynamic.Node resolveTarget() {
		return target;
	}

	@Override
	protected void buildGenerateMap(final Map<Dynamic_Generate, List<Expression_Reference>> generateMap) {
		// Groups references by the generate node they target. A list is created the first time a
		// target is seen, and later references are appended to it.
		if (target.getDynamic() instanceof Dynamic_Generate) {
			List<Expression_Reference> list = generateMap.get(target.getDynamic());
			if (list == null) {
				list = new Vector<Expression_Reference>();
				generateMap.put((Dynamic_Generate) target.getDynamic(), list);
			}

			list.add(this);
		}
	}

	/*****
	 * Members:
	 *****/
	private final Dynamic.Node target;
}
