package syritec.rdl.output;

import java.util.Map;

import syritec.rdl.Dynamic;
import syritec.rdl.Parameter;
import syritec.rdl.Parameter_Connection;
import syritec.rdl.Parameter_Indirect;
import syritec.rdl.Parameter_Value;
import syritec.rdl.StaticIdentifier;
import syritec.rdl.Value;

/**
 * Writes parameter values and the parameter connections (actuals) of a design object as source
 * text.
 */
class ActualOutput {
	/**
	 * The value of a parameter as the design language writes it: an integer or boolean as is, a
	 * literal quoted, a name as written, and a parameter standing for another one as that one's
	 * name ($w). A parameter without a value gives "".
	 */
	public static String getValueString(Parameter parameter) {
		if (parameter instanceof Parameter_Indirect) {
			return String.join(".", ((Parameter_Indirect) parameter).getTarget());
		}
		Value value = (parameter instanceof Parameter_Value) ? parameter.getValue() : null;
		if (value == null) {
			return "";
		}
		switch (value.getType()) {
		case Literal:
			return "\"" + value.getLiteral().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		case StaticIdentifier:
			// A name keeps the form it was written in: relative to its namespace, or from the root.
			StaticIdentifier id = value.getStaticIdentifier();
			if (id.getParentCount() == 0) {
				return id.simpleString("::");
			} else if (id.getParentCount() < 0) {
				return "::" + id.simpleString("::");
			}
			return id.toString();
		default:
			return value.getAsString();
		}
	}

	/**
	 * The parameter connections held by node, "<16, $w = 8> ": a connection made by position
	 * (named parameter#n) is written as its value alone. Gives "" when there are none.
	 */
	public static String getActuals(Dynamic.Node node) {
		String actuals = "";
		if (node instanceof Dynamic.Branch) {
			for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) node) {
				if (entry.getValue().getDynamic() instanceof Parameter_Connection) {
					Parameter_Connection connection = (Parameter_Connection) entry.getValue().getDynamic();
					String left = String.join(".", connection.getLeft());
					actuals += (actuals.isEmpty() ? "" : ", ") + (left.startsWith("parameter#") ? "" : left + " = ") + getValueString(connection.getRight());
				}
			}
		}
		return actuals.isEmpty() ? "" : "<" + actuals + "> ";
	}
}
