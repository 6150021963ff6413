package syritec.rdl.output;

import java.util.Map;

import syritec.rdl.Dynamic;
import syritec.rdl.Parameter;

/**
 * Writes the formal parameters of a design object as source text.
 */
class FormalOutput {
	/**
	 * The parameters ($ names) held by node with their defaults, "<$n = 2, $m> ", or "" when
	 * there are none.
	 */
	public static String getFormals(Dynamic.Node node) {
		String formals = "";
		if (node instanceof Dynamic.Branch) {
			for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) node) {
				if (entry.getKey().startsWith("$") && (entry.getValue().getDynamic() instanceof Parameter)) {
					String value = ActualOutput.getValueString((Parameter) entry.getValue().getDynamic());
					formals += (formals.isEmpty() ? "" : ", ") + entry.getKey() + (value.isEmpty() ? "" : " = " + value);
				}
			}
		}
		return formals.isEmpty() ? "" : "<" + formals + "> ";
	}
}
