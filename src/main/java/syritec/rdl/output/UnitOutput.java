package syritec.rdl.output;

import java.io.PrintStream;
import java.util.Map;

import syritec.rdl.Dynamic;
import syritec.rdl.Dynamic_Array;
import syritec.rdl.Dynamic_Channel;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.DynamicIdentifier;
import syritec.rdl.Message;
import syritec.rdl.Parameter;
import syritec.rdl.Parameter_Connection;
import syritec.rdl.Port;

/**
 * Prints one unit declaration as source text from inside the constructor: its formals, then one
 * line per port, instance (or array of instances), channel and plugin, in the order the unit holds
 * them.
 */
class UnitOutput {

	private final PrintStream stream;

	public UnitOutput(PrintStream _stream, int tabCount, String tabString, boolean complete, Dynamic_Unit unit) {
		stream = _stream;
		String name = unit.getDynamicNode().getName();

		if (complete) {
			printDivider(tabCount, '-');
			printLabeledComment(tabCount, "Unit", name);
			printLabeledComment(tabCount, "Desc", "TODO: Write a description of this unit");
			printDivider(tabCount, '-');
		}
		stream.println(tabString + "unit " + FormalOutput.getFormals(unit.getDynamicNode()) + "{");

		String inner = tabString + "\t";
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) unit.getDynamicNode()) {
			Dynamic dynamic = entry.getValue().getDynamic();
			if ((dynamic instanceof Parameter) || (dynamic instanceof Parameter_Connection)) {
				// The formals are printed above; connections belong to instances.
				continue;
			} else if (dynamic instanceof Message) {
				stream.print(inner);
				new MessageOutput(stream, tabCount + 1, inner, false, (Message) dynamic);
			} else if (dynamic instanceof Port) {
				stream.print(inner);
				new PortOutput(stream, tabCount + 1, inner, false, (Port) dynamic);
			} else if ((dynamic instanceof Dynamic_Unit) || (dynamic instanceof Dynamic_Array)) {
				// An array of instances prints its element [0] with the bound.
				Dynamic element = dynamic;
				String bound = "";
				if (dynamic instanceof Dynamic_Array) {
					element = ((Dynamic.Branch) dynamic.getDynamicNode()).get("[0]").getDynamic();
					bound = "[" + ActualOutput.getValueString((Parameter) ((Dynamic.Branch) dynamic.getDynamicNode()).get("!bound").getDynamic()) + "] ";
				}
				// An instance is a copy of its declaration, which it names by its path.
				String declaration = element.getIndirectNode().getRoot().getIndirect().getStaticNode().getLocation().toString();
				String actuals = ActualOutput.getActuals(element.getDynamicNode());
				stream.print(inner + "instance " + declaration + (actuals.isEmpty() ? " " : actuals) + bound + entry.getKey());
			} else if (dynamic instanceof Dynamic_External) {
				stream.print(inner + "plugin " + plugin((Dynamic_External) dynamic) + entry.getKey());
			} else if (dynamic instanceof Dynamic_Channel) {
				Dynamic_Channel channel = (Dynamic_Channel) dynamic;
				stream.print(inner + "channel " + path(channel.getSourceID()) + " -> " + path(channel.getDestinationID()) + " " + entry.getKey());
			} else {
				continue;
			}
			stream.println(";");
		}

		stream.print(tabString + "} " + name);
		if (complete) {
			stream.println(";");
			printDivider(tabCount, '-');
			stream.println();
		}
	}

	/**
	 * A channel end as written: its components joined by dots, an index such as [2] without one.
	 */
	private static String path(DynamicIdentifier id) {
		String text = "";
		for (String component : id) text += (text.isEmpty() || component.startsWith("[") ? "" : ".") + component;
		return text;
	}

	/**
	 * A plugin's name, its arguments in parentheses and its filter after "for".
	 */
	private static String plugin(Dynamic_External external) {
		String text = ActualOutput.getValueString(external.getRoot().a) + " ";
		if (external.size() > 0) {
			String arguments = "";
			for (int i = 0; i < external.size(); i++) {
				arguments += ((i == 0) ? "" : ", ") + ActualOutput.getValueString(external.getArgument(i).a);
			}
			text += "(" + arguments + ") ";
		}
		Dynamic.Node filter = ((Dynamic.Branch) external.getDynamicNode()).get("!filter");
		if (filter != null) {
			text += "for " + ActualOutput.getValueString((Parameter) filter.getDynamic()) + " ";
		}
		return text;
	}

	private void printDivider(int indent, char dash) {
		String indentString = "";
		String dashString = "";

		for (int i = 0; i < indent; i++) {
			indentString += "\t";
		}
		for (int i = indent * 4 + 2; i < 80; i++) {
			dashString += dash;
		}
		stream.println(indentString + "//" + dashString);
	}

	private void printLabeledComment(int indent, String label, String comment) {
		String indentString = "";

		for (int i = 0; i < indent; i++) {
			indentString += "\t";
		}

		String tabString = "";
		int tabCount = 3 - ((label.length() + 1) / 4);
		for (int i = 0; i < tabCount; i++) {
			tabString += "\t";
		}
		stream.println(indentString + "//\t" + label + ":" + tabString + comment);
	}
}
