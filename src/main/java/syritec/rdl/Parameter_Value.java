package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * A parameter holding a value, or waiting for one. A value given as a default yields to the value
 * of a connection; once unified with another parameter (its default parameter) it reads that one's
 * value, so a later connection to it reaches every copy.
 */
public class Parameter_Value extends AbstractParameter {
	private Value value;
	private boolean isDefault;
	private Parameter defParam = null;

	/**
	 * A parentless value, as Parameter_Indirect falls back to when its target is missing.
	 */
	public Parameter_Value(int _value) {
		this(null, new Value(_value), false, null);
	}

	/**
	 * A parentless value, as the reader hands to addParameterList, addParameterConnections or an
	 * external; a null name becomes "UNNAMED_" and a hash of the value.
	 */
	public Parameter_Value(String _name, Value _value, boolean _isDefault, Location _location) {
		this(_name != null ? _name : "UNNAMED_" + Integer.toHexString(String.valueOf(_value == null ? null : _value.getAsString()).hashCode()), (Dynamic.Branch) null, _value, _isDefault, _location, null);
	}

	public Parameter_Value(String _name, Dynamic.Branch _parent, Value _value, boolean _isDefault, Location _location, Indirect.Branch _original) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		init(_value, _isDefault);
	}

	public Parameter_Value(String _name, Port.Branch _parent, Value _value, boolean _isDefault, Location _location, Indirect.Branch _original) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		init(_value, _isDefault);
	}

	public Parameter_Value(String _name, Message.Branch _parent, Value _value, boolean _isDefault, Location _location, Indirect.Branch _original) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		init(_value, _isDefault);
	}

	public Parameter_Value(String _name, Terminal.Branch _parent, Value _value, boolean _isDefault, Location _location, Indirect.Branch _original) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		init(_value, _isDefault);
	}

	public Parameter_Value(String _name, Parameter.Branch _parent, Value _value, boolean _isDefault, Location _location, Indirect.Branch _original) {
		super(_name, _parent, (Integer) null, _location, _original, true);
		init(_value, _isDefault);
	}

	private void init(Value _value, boolean _isDefault) {
		((AbstractParameter.ProxyLeaf) getDynamicNode()).setParameter(this);
		value = _value;
		isDefault = _isDefault;
	}

	/**
	 * A copy by value takes the value; a copy by reference reads this parameter's.
	 */
	private Parameter copied(Parameter_Value copy, boolean byValue) {
		copy.value = byValue ? getValue() : null;
		copy.isDefault = isDefault;
		copy.defParam = byValue ? null : this;
		childCopy(copy, byValue);
		return copy;
	}

	@Override
	public Parameter copy(String _name, Parameter.Branch _parent, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, null, false, _location, _original), byValue);
	}

	@Override
	public Parameter copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, null, false, _location, _original), byValue);
	}

	@Override
	public Parameter copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, null, false, _location, _original), byValue);
	}

	@Override
	public Parameter copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, null, false, _location, _original), byValue);
	}

	@Override
	public Parameter copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(new Parameter_Value(_name, _parent, null, false, _location, _original), byValue);
	}

	/**
	 * The default parameter's value when there is one, else this parameter's own.
	 */
	@Override
	public Value getValue() {
		return (defParam != null) ? defParam.getValue() : value;
	}

	@Override
	public void setValue(Value _value) {
		value = _value;
		isDefault = false;
		defParam = null;
	}

	@Override
	public void removeDefault() {
		if (isDefault) value = null;
		isDefault = false;
	}

	@Override
	public Parameter getDefParam() {
		return defParam;
	}

	@Override
	public void setDefParam(Parameter _defParam) {
		defParam = _defParam;
	}

	/**
	 * A parameter still without a value waits for the one it would read it from (the last of its
	 * default parameters, or itself), which completes only once it has a value: a formal that
	 * nothing sets is then reported by the table's finish instead of read as null later.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		if (getValue() != null) return super.resolve(resolveTable, markSet, callback, general);
		Parameter source = this;
		while (source.getDefParam() != null) source = source.getDefParam();
		resolveTable.schedule((DynamicIdentifier) source.getDynamicNode().getLocation(), this, markSet, ResolveTable.Stage.Complete, general, false);
		return true;
	}

	/**
	 * Two values match unless both are known and of different types.
	 */
	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		if (!(_dynamic instanceof Parameter_Value)) return false;
		Value mine = getValue();
		Value theirs = ((Parameter_Value) _dynamic).getValue();
		return (mine == null) || (theirs == null) || (mine.getType() == theirs.getType());
	}

	/**
	 * Takes the other's value when this one has none or only a default; otherwise both values must
	 * be the same.
	 */
	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		if (!(_dynamic instanceof Parameter_Value)) return false;
		Value mine = getValue();
		Value theirs = ((Parameter_Value) _dynamic).getValue();
		if (theirs == null) return true;
		if ((mine == null) || isDefault) {
			setValue(theirs);
			return true;
		}
		return (mine.getType() == theirs.getType()) && mine.getAsString().equals(theirs.getAsString());
	}

	/**
	 * The integer value of owner's parameter child name ("!width", "!bound"), or null.
	 */
	static Integer integer(Dynamic owner, String name) {
		Dynamic.Node node = ((Dynamic.Branch) owner.getDynamicNode()).get(name);
		if ((node == null) || !(node.getDynamic() instanceof Parameter_Value)) return null;
		Value value = ((Parameter_Value) node.getDynamic()).getValue();
		return (value == null) ? null : value.getInteger();
	}
}
