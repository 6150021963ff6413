/*
 * Prints a message as source text by visiting its message tree, and does all the printing inside
 * the constructor. PreVisit writes a branch's modifiers, formals and opening part and indents;
 * InterVisit separates struct and union members; PostVisit unindents and writes the closing part,
 * any array bound, the actuals and the name. Start and Finish add the comment header, the closing
 * semicolon and the divider.
 */
package syritec.rdl.output;

import java.io.PrintStream;

import syritec.rdl.Dynamic;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.Message;
import syritec.rdl.Message_Array;
import syritec.rdl.Message_Indirect;
import syritec.rdl.Message_Simple;
import syritec.rdl.Message_Struct;
import syritec.rdl.Message_Union;
import syritec.rdl.Parameter;
import syritec.rdl.Port_Array;
import syritec.tree.DFS;

/**
 * Prints one message declaration, or a message inside a port (complete false, without header or
 * final semicolon), as source text, walking the message tree from inside the constructor in the
 * same steps as PortOutput.
 */
class MessageOutput implements DFS.Visitor<String,Message.Node,Message.Branch,Message.Node> {

	/**
	 * Depth used for the dividers; push and pop keep tabString at one tab character per level.
	 */
	private PrintStream stream = null;
	private int tabCount = 0;
	private String tabString = "";

	private void push() {
		tabCount++;
		tabString += "\t";
	}

	private void pop() {
		tabCount--;
		// Cutting back to tabCount characters works only if the tabString passed in held one tab
		// per level, as UnitOutput's tabCount + 1 and tabString plus one tab do.
		tabString = tabString.substring(0, tabCount);
	}

	public MessageOutput(PrintStream _stream, int _tabCount, String _tabString, boolean complete, Message message) {
		stream = _stream;
		tabCount = _tabCount;
		tabString = new String(_tabString);

		new DFS.Default<String,Message.Node,Message.Branch,Message.Node>(message.getMessageNode(), Message.Branch.class, Message.Node.class, !complete).Traverse(this);
	}

	/**
	 * Array elements after [0] repeat it and are not printed.
	 */
	private static boolean repeated(Message.Node node) {
		// In an array of four, [1], [2] and [3] are repeated, while [0] and parts named with ! are
		// not; a node without a parent is never repeated.
		return (node.getParent() != null) && (node.getParent().getMessage() instanceof Message_Array) && (node.getName().charAt(0) != '!') && !node.getName().equals("[0]");
	}

	public DFS.NextAction PreVisit(Message.Branch branch, Message.Node firstChild) {
		// PostVisit runs the same test, so push and pop stay paired.
		if (repeated(branch)) {
			return DFS.NextAction.SkipChildren;
		}

		Message message = branch.getMessage();
		Dynamic.Branch parent = message.getDynamicNode().getParent();
		if (message.getStaticNode() != null) {
			stream.print(tabString + "message ");
		} else if ((message.getPortActual() != null) && (parent != null) && !(parent.getDynamic() instanceof Port_Array)) {
			// A message standing as a port gets the port's modifiers; an array element takes its
			// array's.
			if (message.getPortActual().isOptional()) {
				stream.print("optional ");
			}
			if (parent.getDynamic() instanceof Dynamic_Unit) {
				stream.print(message.getPortActual().isOutput() ? "output " : "input ");
			} else {
				stream.print(message.getPortActual().isCovariant() ? "covariant " : "contravariant ");
			}
		}
		// An array does not indent: its element [0] prints inline, and the array adds its bound
		// after it, as in bit<8> [4] name.
		if (!(message instanceof Message_Array)) {
			push();
		}

		stream.print(FormalOutput.getFormals(message.getDynamicNode()));

		if ((message.getIndirectNode() != null) && (message.getIndirectNode().getParent() != null)) {
			// A copy of a declaration prints where that declaration is.
			stream.print(message.getIndirectNode().getRoot().getIndirect().getStaticNode().getLocation().toString() + " ");
			return DFS.NextAction.SkipChildren;
		} else if (message instanceof Message_Indirect) {
			stream.print(ActualOutput.getValueString((Parameter)((Dynamic.Branch)message.getDynamicNode()).get("!target").getDynamic()) + " ");
			return DFS.NextAction.SkipChildren;
		} else if (message instanceof Message_Simple) {
			stream.print("bit<" + ActualOutput.getValueString((Parameter)((Dynamic.Branch)message.getDynamicNode()).get("!width").getDynamic()) + "> ");
			return DFS.NextAction.SkipChildren;
		} else if (message instanceof Message_Struct) {
			stream.println("mstruct {");
			// When the first child is a formal, no indent is written here; InterVisit writes it
			// before the first printed member.
			if (printed(firstChild)) {
				stream.print(tabString);
			}
		} else if (message instanceof Message_Union) {
			stream.println("munion {");
			if (printed(firstChild)) {
				stream.print(tabString);
			}
		}
		return DFS.NextAction.Continue;
	}

	public DFS.NextAction InterVisit(Message.Node prevChild, Message.Branch branch, Message.Node nextChild) {
		// For members a and b this writes the semicolon and newline after a, then the indent
		// before b; formals on either side add nothing.
		if ((branch.getMessage() instanceof Message_Struct) || (branch.getMessage() instanceof Message_Union)) {
			if (printed(prevChild)) {
				stream.println(";");
			}
			if (printed(nextChild)) {
				stream.print(tabString);
			}
		}
		return DFS.NextAction.Continue;
	}

	/**
	 * Every message is a branch of the message tree, so the leaves are parameters, which the
	 * branch above prints.
	 */
	public DFS.NextAction Visit(Message.Node leaf) {
		return DFS.NextAction.Continue;
	}

	public DFS.NextAction PostVisit(Message.Branch branch, Message.Node lastChild) {
		if (repeated(branch)) {
			return DFS.NextAction.Continue;
		}

		Message message = branch.getMessage();
		if (!(message instanceof Message_Array)) {
			// Unindenting first puts the closing brace back at the opening level: with tabString
			// "\t" the members were at "\t\t" and the brace is at "\t".
			pop();
		}

		// A copied part was written whole as its declaration's path in PreVisit, so it gets no
		// closing part.
		if ((message.getIndirectNode() == null) || (message.getIndirectNode().getParent() == null)) {
			if (message instanceof Message_Array) {
				stream.print("[" + ActualOutput.getValueString((Parameter)((Dynamic.Branch)message.getDynamicNode()).get("!bound").getDynamic()) + "] " + ActualOutput.getActuals(message.getDynamicNode()));
			} else if ((message instanceof Message_Struct) || (message instanceof Message_Union)) {
				if (printed(lastChild)) {
					stream.println(";");
				}
				stream.print(tabString + "} " + ActualOutput.getActuals(message.getDynamicNode()));
			}
		}
		// Internal parts (!) and array elements ([0]) have no name in the source.
		if ((branch.getName() != null) && ("![".indexOf(branch.getName().charAt(0)) < 0)) {
			stream.print(branch.getName());
		}
		return DFS.NextAction.Continue;
	}

	/**
	 * Parameters (the formals) are children that print nothing, so they get no separator or indent
	 * of their own.
	 */
	private static boolean printed(Message.Node child) {
		return (child != null) && !(child.getMessage() instanceof Parameter);
	}

	public void Start(Message.Node root) {
		printDivider(tabCount, '-');
		printLabeledComment(tabCount, "Message", root.getName());
		printLabeledComment(tabCount, "Desc", "TODO: Write a description of this message");
		printDivider(tabCount, '-');
	}

	public void Finish(Message.Node root, DFS.NextAction lastAction) {
		stream.println(";");
		printDivider(tabCount, '-');
		stream.println();
	}

	private void printDivider(int indent, char dash) {
		String indentString = "";
		String dashString = "";

		for (int i = 0; i < indent; i++) {
			indentString += "\t";
		}
		// Each tab counts as four columns and the slashes as two, so the dashes end at column 80:
		// indent 1 gives 74 dashes, indent 0 gives 78.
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
		// Tabs after the label line every comment up at column 16: "Message:" ends at column 12
		// and gets one tab, "Desc:" ends at 9 and gets two. Labels of 11 or more characters get
		// none, and these locals leave the indent fields alone.
		int tabCount = 3 - ((label.length() + 1) / 4);
		for (int i = 0; i < tabCount; i++) {
			tabString += "\t";
		}
		stream.println(indentString + "//\t" + label + ":" + tabString + comment);
	}
}
