/*
 * Writes the modules of a hardware tree as Verilog into one resource. A depth-first walk of the
 * tree drives it: Start opens the resource, PreVisit writes each Dynamic_Module it meets as a whole
 * Verilog module (a module below another one is met after it and written on its own), Finish
 * closes the resource. A module is written as its port list, parameters, port, genvar, wire and
 * array declarations (by group), then its statements in tree order.
 */
package syritec.hw.verilog;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.hw.Destination;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Connection;
import syritec.hw.Dynamic_DefParam;
import syritec.hw.Dynamic_Generate;
import syritec.hw.Dynamic_Initial;
import syritec.hw.Dynamic_Instance;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Module;
import syritec.hw.Dynamic_Mux;
import syritec.hw.Dynamic_Parameter;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_ConstantString;
import syritec.hw.Expression_NamedReference;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.DFS.NextAction;
import syritec.util.Pair;

/**
 * The Verilog writer of the hardware tree: one walk writes one resource.
 */
public class Output extends syritec.io.Output implements Destination {

	private PrintStream stream = null;

	public Output(final Resource _resource) {
		super(_resource);
	}

	@Override
	public boolean setup(final Config config, final Map<String, Pair<Location, Object>> arguments, final Handler handler, final boolean debug,
			final ResourceGroup inputGroup) {
		return true;
	}

	@Override
	public void Start(final Dynamic.Node root) {
		// Finish closes and clears this stream, so nothing may be printed after Finish.
		this.stream = this.resource.getOutputStream();
	}

	@Override
	public void Finish(final Dynamic.Node root, final NextAction lastAction) {
		this.stream.close();
		this.stream = null;
	}

	/**
	 * A module is written whole here; its children are walked only to reach the modules below it,
	 * so every other branch is skipped.
	 */
	@Override
	public NextAction PreVisit(final Dynamic.Branch branch, final Dynamic.Node firstChild) {
		if (branch.getDynamic() instanceof Dynamic_Module) {
			this.module(branch);
			return NextAction.Continue;
		}
		return NextAction.SkipChildren;
	}

	@Override
	public NextAction InterVisit(final Dynamic.Node prevChild, final Dynamic.Branch branch, final Dynamic.Node nextChild) {
		return NextAction.Continue;
	}

	@Override
	public NextAction Visit(final Dynamic.Node leaf) {
		return NextAction.Continue;
	}

	@Override
	public NextAction PostVisit(final Dynamic.Branch branch, final Dynamic.Node lastChild) {
		return NextAction.Continue;
	}

	private void module(final Dynamic.Branch module) {
		final List<Dynamic_Wire> ports = new Vector<Dynamic_Wire>();
		for (final Map.Entry<String, Dynamic.Node> entry : module) {
			if (isPort(entry.getValue().getDynamic())) {
				ports.add((Dynamic_Wire) entry.getValue().getDynamic());
			}
		}
		if (ports.isEmpty()) {
			this.stream.println("module " + module.getName() + ";");
		}
		else {
			this.stream.println("module " + module.getName() + "(");
			for (int i = 0; i < ports.size(); i++) {
				this.stream.println("\t" + name(ports.get(i)) + (i < ports.size() - 1 ? "," : ""));
			}
			this.stream.println(");");
		}
		// Parameters come first, as port and wire widths may use them.
		this.parameters(module, "\t");
		for (final Dynamic_Wire port : ports) {
			this.stream.println("\t" + attributes(port) + port.getType().name().toLowerCase() + " " + range(port.getWidth().a) + name(port) + ";");
		}
		final List<String> genvars = new Vector<String>();
		genvars(module, genvars);
		if (!genvars.isEmpty()) {
			this.stream.println("\tgenvar " + String.join(", ", genvars) + ";");
		}
		this.body(module, "\t", false);
		this.stream.println("endmodule");
		this.stream.println();
	}

	private static boolean isPort(final Dynamic dynamic) {
		if (!(dynamic instanceof Dynamic_Wire)) {
			return false;
		}
		final Dynamic_Wire.Type type = ((Dynamic_Wire) dynamic).getType();
		return type == Dynamic_Wire.Type.Input || type == Dynamic_Wire.Type.Output || type == Dynamic_Wire.Type.Inout;
	}

	private static void genvars(final Dynamic.Branch branch, final List<String> genvars) {
		for (final Map.Entry<String, Dynamic.Node> entry : branch) {
			if (entry.getValue().getDynamic() instanceof Dynamic_Generate) {
				genvars.add(entry.getKey());
				genvars((Dynamic.Branch) entry.getValue(), genvars);
			}
		}
	}

	/**
	 * Writes the declarations under a group's comment, the groups in the order they first occur.
	 */
	private void grouped(final Map<String, List<String>> groups, final String tabs) {
		for (final Map.Entry<String, List<String>> group : groups.entrySet()) {
			if (group.getKey() != null) {
				this.stream.println(tabs + "// " + group.getKey());
			}
			for (final String line : group.getValue()) {
				this.stream.println(tabs + line);
			}
		}
	}

	private static void add(final Map<String, List<String>> groups, final String group, final String line) {
		groups.computeIfAbsent(group, key -> new Vector<String>()).add(line);
	}

	private void parameters(final Dynamic.Branch branch, final String tabs) {
		final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (final Map.Entry<String, Dynamic.Node> entry : branch) {
			if (entry.getValue().getDynamic() instanceof Dynamic_Parameter) {
				final Dynamic_Parameter parameter = (Dynamic_Parameter) entry.getValue().getDynamic();
				add(groups, parameter.getGroup(), (parameter.isLocal() ? "localparam " : "parameter ") + entry.getKey() + " = " + expression(parameter.getValue()) + ";");
			}
		}
		this.grouped(groups, tabs);
	}

	/**
	 * The wire and array declarations, then the statements, of a module or a generate block.
	 */
	private void body(final Dynamic.Branch branch, final String tabs, final boolean inGenerate) {
		final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (final Map.Entry<String, Dynamic.Node> entry : branch) {
			final Dynamic dynamic = entry.getValue().getDynamic();
			if ((dynamic instanceof Dynamic_Wire) && !isPort(dynamic)) {
				final Dynamic_Wire wire = (Dynamic_Wire) dynamic;
				add(groups, wire.getGroup(), attributes(wire) + kind(wire) + range(wire.getWidth().a) + entry.getKey() + ";");
			}
			else if (dynamic instanceof Dynamic_Array) {
				// Nested arrays are the dimensions of one declaration, outermost first, down to the
				// element wire.
				String dimensions = "";
				Dynamic element = dynamic;
				while (element instanceof Dynamic_Array) {
					dimensions += "[0:" + last(((Dynamic_Array) element).getBound()) + "]";
					Dynamic next = null;
					for (final Map.Entry<String, Dynamic.Node> child : (Dynamic.Branch) element.getDynamicNode()) {
						if (child.getKey().charAt(0) != '!') {
							next = child.getValue().getDynamic();
							break;
						}
					}
					element = next;
				}
				if (element instanceof Dynamic_Wire) {
					final Dynamic_Wire wire = (Dynamic_Wire) element;
					add(groups, wire.getGroup(), attributes(wire) + kind(wire) + range(wire.getWidth().a) + entry.getKey() + " " + dimensions + ";");
				}
			}
		}
		this.grouped(groups, tabs);
		for (final Map.Entry<String, Dynamic.Node> entry : branch) {
			this.statement(entry.getKey(), entry.getValue().getDynamic(), tabs, inGenerate);
		}
	}

	private void statement(final String name, final Dynamic dynamic, final String tabs, final boolean inGenerate) {
		if (dynamic instanceof Dynamic_Logic) {
			final Dynamic_Logic logic = (Dynamic_Logic) dynamic;
			if (logic.getTarget() != null) {
				this.stream.println(tabs + "assign " + expression(logic.getTarget()) + " = " + expression(logic.getValue()) + ";");
			}
		}
		else if (dynamic instanceof Dynamic_Register) {
			final Dynamic_Register register = (Dynamic_Register) dynamic;
			final String out = expression(register.getOut());
			final String load = out + " <= " + expression(register.getIn()) + ";";
			this.stream.println(tabs + "always @(posedge " + expression(register.getClock()) + ") begin");
			String condition = "";
			if (register.getReset() != null) {
				final String value = register.getResetValue() == null ? "0" : expression(register.getResetValue());
				this.stream.println(tabs + "\tif (" + expression(register.getReset()) + ") " + out + " <= " + value + ";");
				condition = "else ";
			}
			if (register.getEnable() != null) {
				condition += "if (" + expression(register.getEnable()) + ") ";
			}
			this.stream.println(tabs + "\t" + condition + load);
			this.stream.println(tabs + "end");
		}
		else if (dynamic instanceof Dynamic_Mux) {
			final Dynamic_Mux mux = (Dynamic_Mux) dynamic;
			final String out = expression(mux.getOut());
			this.stream.println(tabs + "always @(*) begin");
			this.stream.println(tabs + "\tcase (" + expression(mux.getSelect()) + ")");
			for (final Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) mux.getDynamicNode()) {
				if (entry.getValue().getDynamic() instanceof Dynamic_Logic) {
					final Dynamic_Logic option = (Dynamic_Logic) entry.getValue().getDynamic();
					final String label = option.getTarget() == null ? "default" : expression(option.getTarget());
					this.stream.println(tabs + "\t\t" + label + ": " + out + " = " + expression(option.getValue()) + ";");
				}
			}
			this.stream.println(tabs + "\tendcase");
			this.stream.println(tabs + "end");
		}
		else if (dynamic instanceof Dynamic_Instance) {
			final List<String> parameters = new Vector<String>();
			final List<String> connections = new Vector<String>();
			for (final Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) dynamic.getDynamicNode()) {
				if (entry.getValue().getDynamic() instanceof Dynamic_Parameter) {
					parameters.add("." + entry.getKey() + "(" + expression(((Dynamic_Parameter) entry.getValue().getDynamic()).getValue()) + ")");
				}
				else if (entry.getValue().getDynamic() instanceof Dynamic_Connection) {
					final Expression value = ((Dynamic_Connection) entry.getValue().getDynamic()).getValue();
					connections.add("." + entry.getKey() + "(" + (value == null ? "" : expression(value)) + ")");
				}
			}
			String line = tabs + ((Dynamic_Instance) dynamic).getModuleName();
			if (!parameters.isEmpty()) {
				line += " #(" + String.join(", ", parameters) + ")";
			}
			this.stream.println(line + " " + name + " (");
			for (int i = 0; i < connections.size(); i++) {
				this.stream.println(tabs + "\t" + connections.get(i) + (i < connections.size() - 1 ? "," : ""));
			}
			this.stream.println(tabs + ");");
		}
		else if (dynamic instanceof Dynamic_Generate) {
			// Only a loop directly in the module needs the generate keywords; inner ones nest as
			// plain loops.
			final String inner = inGenerate ? tabs : tabs + "\t";
			if (!inGenerate) {
				this.stream.println(tabs + "generate");
			}
			final Expression bound = ((Dynamic_Generate) dynamic).getBound();
			this.stream.println(inner + "for (" + name + " = 0; " + name + " < " + expression(bound) + "; " + name + " = " + name + " + 1) begin");
			this.parameters((Dynamic.Branch) dynamic.getDynamicNode(), inner + "\t");
			this.body((Dynamic.Branch) dynamic.getDynamicNode(), inner + "\t", true);
			this.stream.println(inner + "end");
			if (!inGenerate) {
				this.stream.println(tabs + "endgenerate");
			}
		}
		else if (dynamic instanceof Dynamic_Initial) {
			final Dynamic_Initial initial = (Dynamic_Initial) dynamic;
			this.stream.println(tabs + "initial " + expression(initial.getTarget()) + " = " + expression(initial.getValue()) + ";");
		}
		else if (dynamic instanceof Dynamic_DefParam) {
			this.stream.println(tabs + "defparam " + name + " = " + expression(((Dynamic_DefParam) dynamic).getValue()) + ";");
		}
	}

	private static String name(final Dynamic dynamic) {
		return dynamic.getDynamicNode().getName();
	}

	private static String kind(final Dynamic_Wire wire) {
		return wire.getType() == Dynamic_Wire.Type.Reg ? "reg " : "wire ";
	}

	/**
	 * One bit, or no width, is written without a range.
	 */
	private static String range(final Expression width) {
		if ((width == null) || ((width instanceof Expression_ConstantInt) && Integer.valueOf(1).equals(width.getInteger()))) {
			return "";
		}
		return "[" + last(width) + ":0] ";
	}

	/**
	 * The last index below a size. Only a literal is folded: a parameter's value may be
	 * overridden.
	 */
	private static String last(final Expression size) {
		if ((size instanceof Expression_ConstantInt) && (size.getInteger() != null)) {
			return Integer.toString(size.getInteger() - 1);
		}
		return expression(size) + " - 1";
	}

	private static String attributes(final Dynamic_Wire wire) {
		String attributes = "";
		for (final Map.Entry<String, Expression> attribute : wire.getAttributes().entrySet()) {
			attributes += "(* " + attribute.getKey() + " = " + expression(attribute.getValue()) + " *) ";
		}
		return attributes;
	}

	private static String expression(final Expression expression) {
		if (expression instanceof Expression_ConstantString) {
			return "\"" + ((Expression_ConstantString) expression).getString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		if (expression instanceof Expression_NamedReference) {
			return ((Expression_NamedReference) expression).getTarget();
		}
		if (expression instanceof Expression_Operation) {
			final Operation operation = ((Expression_Operation) expression).getOperation();
			final String[] opStrings = operation.opStrings;
			// opStrings holds the text before, between and after the operands; associative
			// operators repeat their one separator.
			String text = opStrings[0];
			int i = 0;
			for (final Map.Entry<String, Expression.Node> entry : ((Expression_Operation) expression).getExpressionNode()) {
				if (i > 0) {
					text += opStrings[Math.min(i, opStrings.length - 2)];
				}
				final Expression operand = entry.getValue().getExpression();
				// A list is one string literal, so its strings go in without their own quotes.
				text += (operation == Operation.List && operand instanceof Expression_ConstantString) ? ((Expression_ConstantString) operand).getString()
						: expression(operand);
				i++;
			}
			text += opStrings[opStrings.length - 1];
			// The conditional operator binds loosest, so it is bracketed to stay one operand.
			return operation == Operation.Ternary ? "(" + text + ")" : text;
		}
		if (expression instanceof Expression_Reference) {
			return expression.resolveTarget().getName();
		}
		// The integer constants print as Verilog literals.
		return expression.toString();
	}

}
