package syritec.hw.wiring;

import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_ConstantString;
import syritec.hw.Expression_NamedReference;
import syritec.rdl.Dynamic;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.Parameter;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;

/**
 * Turns the values of design parameters into hardware expressions for the wires the plugins add.
 */
public class Wiring {
	/**
	 * A parameter whose value comes from a parameter "$name" of the unit around concreteParent
	 * becomes a reference to the module parameter "name", so the module follows that parameter;
	 * any other value becomes its constant.
	 */
	public static Expression parameterExpression(Dynamic.Branch concreteParent, Parameter_Value parameter) {
		Dynamic.Branch unit = concreteParent;
		while (unit != null && !(unit.getDynamic() instanceof Dynamic_Unit)) unit = unit.getConcreteParent();
		for (Parameter source = parameter.getDefParam(); unit != null && source != null; source = source.getDefParam()) {
			String name = source.getDynamicNode().getName();
			if (source.getDynamicNode().getParent() == unit && name.startsWith("$")) return new Expression_NamedReference(name.substring(1));
		}
		return valueExpression(parameter.getValue());
	}

	/**
	 * An integer (or a literal that reads as one) or a boolean gives a number, another literal a
	 * string; no value gives null.
	 */
	public static Expression valueExpression(Value value) {
		return valueExpression(null, value);
	}

	/**
	 * As valueExpression(value), named: a wire keys its attributes by their expressions' names.
	 */
	public static Expression valueExpression(String name, Value value) {
		if (value == null) return null;
		if (value.getInteger() != null) return new Expression_ConstantInt(name, (Expression.Branch) null, value.getInteger(), null, null);
		if (value.getBool() != null) return new Expression_ConstantInt(name, (Expression.Branch) null, value.getBool() ? 1 : 0, 2, 1);
		return new Expression_ConstantString(name, (Expression.Branch) null, value.getAsString());
	}
}
