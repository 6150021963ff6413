/*
 * Prints one port declaration, including nested struct, union, array and indirect parts, as source
 * text on a shared stream. The constructor does all the work: it copies the stream and starting
 * indentation and then traverses the port hierarchy with this visitor. In that traversal Start
 * prints the header, PreVisit writes each part's keywords, formals and opening brace, InterVisit
 * separates members, Visit hands message leaves to MessageOutput, PostVisit closes each part and
 * prints its name, and Finish ends the declaration. Indentation is private to each instance, so
 * nesting here never shifts the caller's depth.
 */
package syritec.rdl.output;

import java.io.PrintStream;

import syritec.rdl.Dynamic;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.Message;
import syritec.rdl.Parameter;
import syritec.rdl.Port;
import syritec.rdl.Port_Array;
import syritec.rdl.Port_Indirect;
import syritec.rdl.Port_Struct;
import syritec.rdl.Port_Union;
import syritec.tree.DFS;

class PortOutput implements DFS.Visitor<String,Port.Node,Port.Branch,Port.Node> {

    // Stream variable
    private PrintStream stream = null;
    private int tabCount = 0;
    private String tabString = "";

    private void push() {
        tabCount++;
        tabString += "\t";
    }
    
    private void pop() {
        tabCount--;
        tabString = tabString.substring(0, tabCount);
    }
    
    // Constructor
    public PortOutput(PrintStream _stream, int _tabCount, String _tabString, boolean complete, Port port) {
        stream = _stream;
        tabCount = _tabCount;
        tabString = new String(_tabString);
        
        // The hierarchy flag is the inverse of complete, and the traversal runs at once, so all
        // output is written before the constructor returns.
        syritec.rdl.DFS.PortHierarchy traversal_order = new syritec.rdl.DFS.PortHierarchy(port.getPortNode(), !complete);
        
        // Traverse
        traversal_order.Traverse(this);
    }
    
    // Preorder
    public DFS.NextAction PreVisit(Port.Branch branch, Port.Node firstChild) {
        // Under an array only the element named [0] and internal parts whose names start with '!'
        // are printed, so elements [0], [1], [2] print once, via [0]. PostVisit tests the same
        // condition, so no pop happens without a push.
        if ((branch.getParent() != null) && (branch.getParent().getPort() instanceof Port_Array) && ((branch.getName().charAt(0)) != '!') && !(branch.getName().equals("[0]"))) {
            return DFS.NextAction.SkipChildren;
        }

        Port port = branch.getPort();
        
        // Only a port with a static node is a top-level declaration that gets the indent and
        // keyword; nested actual ports get inline modifiers only.
        if (port.getStaticNode() != null) {
            stream.print(tabString + "port ");

        } else if ((port.getPortActual() != null) && !((branch.getParent() != null) && (branch.getParent().getPort() instanceof Port_Array))) {
            // Actual ports; an array element takes its array's modifiers
            if (port.getPortActual().isOptional()) {
                stream.print("optional ");
            }
            // Direction words appear only for ports directly inside a unit; elsewhere
            // contravariant is always written and covariant only below the hierarchy root.
            if (port.getDynamicNode().getParent().getDynamic() instanceof Dynamic_Unit) {
                // In unit
                stream.print(port.getPortActual().isOutput() ? "output " : "input ");
            } else {
                if (!port.getPortActual().isCovariant()) {
                    stream.print("contravariant ");
                } else if (branch.getParent() != null) {
                    stream.print("covariant ");
                }
            }
        }
        // Raises the depth for member lines; PostVisit pops it, so the closing brace returns to
        // the outer indent. An array has no lines of its own: its element [0] raises it.
        if (!(port instanceof Port_Array)) {
            push();
        }
        
        // Formal types
        stream.print(FormalOutput.getFormals(port.getDynamicNode()));
        
        // Indirect Port: ##
        if ((port.getIndirectNode() != null) && (port.getIndirectNode().getParent() != null)) {
            // A part reached through an indirect reference prints the location of the referenced
            // static declaration instead of its body.
            stream.print(port.getIndirectNode().getRoot().getIndirect().getStaticNode().getLocation().toString() + " ");
            return DFS.NextAction.SkipChildren;

            // Indirect Port: #
        } else if (port instanceof Port_Indirect) {
            // A direct indirect port prints the value of its !target parameter and none of its
            // children.
            stream.print(ActualOutput.getValueString((Parameter)((Dynamic.Branch)port.getDynamicNode()).get("!target").getDynamic()) + " ");
            return DFS.NextAction.SkipChildren;
            
        } else if (port instanceof Port_Struct) {
            // Struct and union bodies open a brace and indent the first member; InterVisit and
            // PostVisit add the terminators, so members a and b come out as a; then b; on indented
            // lines, then } at the outer indent.
            stream.println("pstruct {");
            if (printed(firstChild)) {
                stream.print(tabString);
            }

        } else if (port instanceof Port_Union) {
            stream.println("punion {");
            if (printed(firstChild)) {
                stream.print(tabString);
            }
        }
        return DFS.NextAction.Continue;
    }
    
    // Interorder
    public DFS.NextAction InterVisit(Port.Node prevChild, Port.Branch branch, Port.Node nextChild) {
        if ((branch.getPort() instanceof Port_Struct) || (branch.getPort() instanceof Port_Union)) {
            if (printed(prevChild)) {
                stream.println(";");
            }
            if (printed(nextChild)) {
                stream.print(tabString);
            }
        }
        return DFS.NextAction.Continue;
    }
    
    // Leaf Node
    public DFS.NextAction Visit(Port.Node leaf) {
        if ((leaf.getParent() != null) && (leaf.getParent().getPort() instanceof Port_Array) && (leaf.getName() != null) && ((leaf.getName().charAt(0)) != '!') && !(leaf.getName().equals("[0]"))) {
            return DFS.NextAction.Continue;
        }

        Port port = leaf.getPort();
        // Parameter leaves print nothing; every other leaf is cast to Message and printed with
        // complete = false, so a leaf of another kind would throw ClassCastException.
        if (port instanceof Parameter) {
            return DFS.NextAction.Continue;
        }
        
        new MessageOutput(stream, tabCount, tabString, false, (Message)port);
        return DFS.NextAction.Continue;
    }
    
    // Postorder
    public DFS.NextAction PostVisit(Port.Branch branch, Port.Node lastChild) {
        if ((branch.getParent() != null) && (branch.getParent().getPort() instanceof Port_Array) && (branch.getName() != null) && ((branch.getName().charAt(0)) != '!') && !(branch.getName().equals("[0]"))) {
            return DFS.NextAction.Continue;
        }
        
        Port port = branch.getPort();
        if (!(port instanceof Port_Array)) {
            pop();
        }
        
        // Parts printed as an indirect location or target have no brace or bound to close.
        if ((port.getIndirectNode() == null) || (port.getIndirectNode().getParent() == null)) {
            if (port instanceof Port_Array) {
                // The element text is already out, so this appends the bound and actuals: with
                // bound 4 the line reads element, then [4], then the actuals and name.
                stream.print("[" + ActualOutput.getValueString((Parameter)((Dynamic.Branch)port.getDynamicNode()).get("!bound").getDynamic()) + "] " + ActualOutput.getActuals(branch.getPort().getDynamicNode()));
            } else if (!(port instanceof Port_Indirect)) {
                if (printed(lastChild)) {
                    stream.println(";");
                }
                stream.print(tabString + "} " + ActualOutput.getActuals(branch.getPort().getDynamicNode()));
            }
        }
        if (branch.getName() != null) {
            // Names starting with '!' are internal and array elements ([0]) have none in the
            // source, so neither is printed; any other name follows the closing text.
            if ("![".indexOf(branch.getName().charAt(0)) < 0) {
                stream.print(branch.getName());
            }
        }

        return DFS.NextAction.Continue;
    }

    /**
     * Parameters (the formals) are children that print nothing, so they get no separator or
     * indent of their own.
     */
    private static boolean printed(Port.Node child) {
        return (child != null) && !(child.getPort() instanceof Parameter);
    }

    // Init
    public void Start(Port.Node root) {
        printDivider(tabCount, '-');
        printLabeledComment(tabCount, "Port", root.getName());
        printLabeledComment(tabCount, "Desc", "TODO: Write a description of this port");
        printDivider(tabCount, '-');
    }
    
    // Finish
    public void Finish(Port.Node root, DFS.NextAction lastAction) {
        // Terminates the top-level declaration, since PostVisit leaves the final name without a
        // semicolon.
        stream.println(";");
        printDivider(tabCount, '-');
        stream.println();
    }

    private void printDivider(int indent, char dash) {
        String indentString = new String("");
        String dashString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }
        // Stops at column 80 counting tabs as four columns: indent 1 gives 74 dashes.
        for (int i = indent * 4 + 2; i < 80; i++) {
            dashString += dash;
        }
        stream.println(indentString + "//" + dashString);
    }
    
    private void printLabeledComment(int indent, String label, String comment) {
        String indentString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }

        String tabString = new String("");
        // Port and Desc both get 3 - 5/4 = 2 tabs, so their values align.
        int tabCount = 3 - ((label.length() + 1) / 4);
        for (int i = 0; i < tabCount; i++) {
            tabString += "\t";
        }
        stream.println(indentString + "//\t" + label + ":" + tabString + comment);
    }
}
