/*
 * Holds a string literal as a constant expression node with no integer value or width.
 * Constructors follow the same pattern as the other constant nodes: a generated name when none is
 * given, the parent attached after construction, and, for the Dynamic.Branch variant, the dynamic
 * node's name copied to the expression node. copy passes the same string to a new node, and isSame
 * matches any other string constant with an equal value.
 */
package syritec.hw;

public class Expression_ConstantString extends AbstractExpression {

    public Expression_ConstantString(String _value) {
        super(null, (Expression.Branch) null, null, true);
        getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        value = _value;
    }

    /**
     * The generated name mixes the parent's current size into the hash code and adds a random hex
     * suffix. The parent is set only after super has received null.
     */
    public Expression_ConstantString(String _name, Expression.Branch _parent, String _value) {
        super(_name, (Expression.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }

        if (_parent != null) getExpressionNode().setParent(_parent);
        value = _value;
    }

    public Expression_ConstantString(String _name, Dynamic.Branch _parent, String _value) {
        super(_name, (Dynamic.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            getExpressionNode().setName(getDynamicNode().getName());
        }

        if (_parent != null) getDynamicNode().setParent(_parent);
        value = _value;
    }

    @Override
    public Expression copy(String _name, Expression.Branch _parent) {
        Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, value);
        childCopy(retVal);
        return retVal;
    }

    @Override
    public Expression copy(String _name, Dynamic.Branch _parent) {
        Expression_ConstantString retVal = new Expression_ConstantString(_name, _parent, value);
        childCopy(retVal);
        return retVal;
    }

    public String getString() {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public Integer getInteger() {
        // A string has no numeric meaning, so both the integer value and the width are null.
        return null;
    }

    @Override
    public Integer getWidth() {
        return null;
    }

    @Override
    public boolean isSame(Expression expression) {
        // Only another string node can match, and the comparison uses String.equals, so it is
        // case-sensitive.
        if (expression instanceof Expression_ConstantString) {
            if (((Expression_ConstantString) expression).getString().equals(getString())) return true;
        }
        return false;
    }

    @Override
    public Dynamic.Node resolveTarget() {
        return null;
    }

    @Override
    public Expression bindGenerateReference(Expression binding) {
        return this;
    }

    private final String value;
}
