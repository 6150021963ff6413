/*
 * Refers to another node by name and resolves it on demand against the top of the dynamic tree.
 * The name is kept as a plain string; copies carry it over, and two references are the same when
 * their names are equal. Unlike the constant nodes, it reports itself as non-constant and has no
 * integer value or width.
 */
package syritec.hw;

public class Expression_NamedReference extends AbstractExpression {

    public Expression_NamedReference(String _target) {
        super(null, (Expression.Branch) null, null, true);
        getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        target = _target;
    }

    public Expression_NamedReference(String _name, Expression.Branch _parent, String _target) {
        super(_name, (Expression.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }

        if (_parent != null) getExpressionNode().setParent(_parent);

        target = _target;
    }

    /**
     * Refers to the target node by its name, as the other constructors do by the name given.
     */
    public Expression_NamedReference(String _name, Dynamic.Branch _parent, Dynamic.Node _target) {
        super(_name, (Dynamic.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            getExpressionNode().setName(getDynamicNode().getName());
        }

        if (_parent != null) getDynamicNode().setParent(_parent);

        target = _target == null ? null : _target.getName();
    }

    public Expression_NamedReference(String _name, Dynamic.Branch _parent, String _target) {
        super(_name, (Dynamic.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            getExpressionNode().setName(getDynamicNode().getName());
        }

        if (_parent != null) getDynamicNode().setParent(_parent);

        target = _target;
    }

    @Override
    public Expression copy(String _name, Expression.Branch _parent) {
        Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, target);
        childCopy(retVal);
        return retVal;
    }

    @Override
    public Expression copy(String _name, Dynamic.Branch _parent) {
        // target is a String, so this call selects the String-target constructor and the name is
        // kept in the copy.
        Expression_NamedReference retVal = new Expression_NamedReference(_name, _parent, target);
        childCopy(retVal);
        return retVal;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public Integer getInteger() {
        return null;
    }

    @Override
    public Integer getWidth() {
        return null;
    }

    @Override
    public Dynamic.Node resolveTarget() {
        try {
            // Climbs to the root of the expression tree, takes that expression's dynamic node,
            // climbs to the dynamic root and looks the name up there. The cast requires that
            // dynamic root to be a Dynamic.Branch.
            Dynamic.Branch top = (Dynamic.Branch)getExpressionNode().getRoot().getExpression().getDynamicNode().getRoot();
            return top.get(target);
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public boolean isSame(Expression expression) {
        // Names are compared with String.equals, and a reference never matches a node of any other
        // type.
        if(expression instanceof Expression_NamedReference) {
            if (((Expression_NamedReference) expression).getTarget().equals(getTarget())) return true;
            return false;
        }
        return false;
    }

    @Override
    public Expression bindGenerateReference(Expression binding) {
        return this;
    }

    private final String target;
}
