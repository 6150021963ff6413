/*
 * Prints a terminal declaration as source text by visiting a terminal hierarchy, following the
 * same steps as the port printer. Start writes a dash-ruled header, PreVisit writes the keyword,
 * formals and any opening brace, InterVisit separates members, Visit hands message leaves to
 * MessageOutput, PostVisit closes parts and prints names, and Finish terminates the declaration.
 * The constructor copies the stream and indentation and runs the traversal, so the whole
 * declaration is written before it returns. Indentation is private to each instance.
 */
package syritec.rdl.output;

import java.io.PrintStream;

import syritec.rdl.Dynamic;
import syritec.rdl.Message;
import syritec.rdl.Parameter;
import syritec.rdl.Terminal;
import syritec.rdl.Terminal_Array;
import syritec.rdl.Terminal_Indirect;
import syritec.rdl.Terminal_Struct;
import syritec.rdl.Terminal_Union;
import syritec.tree.DFS;

class TerminalOutput implements DFS.Visitor<String,Terminal.Node,Terminal.Branch,Terminal.Node> {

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
    public TerminalOutput(PrintStream _stream, int _tabCount, String _tabString, boolean complete, Terminal terminal) {
        stream = _stream;
        tabCount = _tabCount;
        tabString = new String(_tabString);

        // Without complete the walk is part of an enclosing declaration: no header, no final ';'.
        new syritec.rdl.DFS.TerminalHierarchy(terminal.getTerminalNode(), !complete).Traverse(this);
    }
    
    // Preorder
    public DFS.NextAction PreVisit(Terminal.Branch branch, Terminal.Node firstChild) {
        // Of an array's elements only [0] and parts whose names start with '!' are printed;
        // PostVisit skips on the same test, so its pop always matches this method's push.
        if ((branch.getParent() != null) && (branch.getParent().getTerminal() instanceof Terminal_Array) && ((branch.getName().charAt(0)) != '!') && !(branch.getName().equals("[0]"))) {
            return DFS.NextAction.SkipChildren;
        }

        Terminal terminal = branch.getTerminal();
        
        // Only a terminal with a static node is a top-level declaration and gets the indent and
        // keyword.
        if (terminal.getStaticNode() != null) {
            stream.print(tabString + "terminal ");

        } else if (terminal.getTerminalActual() != null) {
            // TODO: Actual
        }
        // Depth for member lines (an array's element [0] takes it); undone by the pop in PostVisit.
        if (!(terminal instanceof Terminal_Array)) {
            push();
        }
        
        // Formal types
        stream.print(FormalOutput.getFormals(terminal.getDynamicNode()));
        
        // Indirect Node: ##
        if ((terminal.getIndirectNode() != null) && (terminal.getIndirectNode().getParent() != null)) {
            // A part reached through an indirect reference prints the referenced declaration's
            // location instead of its body.
            stream.print(terminal.getIndirectNode().getRoot().getIndirect().getStaticNode().getLocation().toString() + " ");
            return DFS.NextAction.SkipChildren;

            // Indirect Node: #
        } else if (terminal instanceof Terminal_Indirect) {
            // A direct indirect terminal prints the value of its !target parameter and none of its
            // children.
            stream.print(ActualOutput.getValueString((Parameter)((Dynamic.Branch)terminal.getDynamicNode()).get("!target").getDynamic()) + " ");
            return DFS.NextAction.SkipChildren;
            
        } else if (terminal instanceof Terminal_Struct) {
            // Opens a braced body and indents the first member; each later member gets a semicolon
            // and new indented line from InterVisit.
            stream.println("tstruct {");
            if (printed(firstChild)) {
                stream.print(tabString);
            }

        } else if (terminal instanceof Terminal_Union) {
            stream.println("tunion {");
            if (printed(firstChild)) {
                stream.print(tabString);
            }
        }
        return DFS.NextAction.Continue;
    }
    
    // Interorder
    public DFS.NextAction InterVisit(Terminal.Node prevChild, Terminal.Branch branch, Terminal.Node nextChild) {
        if ((branch.getTerminal() instanceof Terminal_Struct) || (branch.getTerminal() instanceof Terminal_Union)) {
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
    public DFS.NextAction Visit(Terminal.Node leaf) {
        if ((leaf.getParent() != null) && (leaf.getParent().getTerminal() instanceof Terminal_Array) && (leaf.getName() != null) && ((leaf.getName().charAt(0)) != '!') && !(leaf.getName().equals("[0]"))) {
            return DFS.NextAction.Continue;
        }

        Terminal terminal = leaf.getTerminal();
        // Parameter leaves print nothing; any other leaf is cast to Message, so another kind would
        // throw ClassCastException.
        if (terminal instanceof Parameter) {
            return DFS.NextAction.Continue;
        }
        
        new MessageOutput(stream, tabCount, tabString, false, (Message)terminal);
        return DFS.NextAction.Continue;
    }
    
    // Postorder
    public DFS.NextAction PostVisit(Terminal.Branch branch, Terminal.Node lastChild) {
        if ((branch.getParent() != null) && (branch.getParent().getTerminal() instanceof Terminal_Array) && (branch.getName() != null) && ((branch.getName().charAt(0)) != '!') && !(branch.getName().equals("[0]"))) {
            return DFS.NextAction.Continue;
        }
        
        Terminal terminal = branch.getTerminal();
        // Restores the outer indent before the closing brace is printed.
        if (!(terminal instanceof Terminal_Array)) {
            pop();
        }
        
        // Indirect parts printed as a location or target have nothing to close.
        if ((terminal.getIndirectNode() == null) || (terminal.getIndirectNode().getParent() == null)) {
            if (terminal instanceof Terminal_Array) {
                // The [0] element was printed already, so the bound and actuals follow it, e.g.
                // [8] after the element text when the bound is 8.
                stream.print("[" + ActualOutput.getValueString((Parameter)((Dynamic.Branch)terminal.getDynamicNode()).get("!bound").getDynamic()) + "] " + ActualOutput.getActuals(branch.getTerminal().getDynamicNode()));
            } else if (!(terminal instanceof Terminal_Indirect)) {
                if (printed(lastChild)) {
                    stream.println(";");
                }
                stream.print(tabString + "} " + ActualOutput.getActuals(branch.getTerminal().getDynamicNode()));
            }
        }
        if (branch.getName() != null) {
            // Internal names starting with '!' and array elements ([0]) are never printed.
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
    private static boolean printed(Terminal.Node child) {
        return (child != null) && !(child.getTerminal() instanceof Parameter);
    }

    // Init
    public void Start(Terminal.Node root) {
        printDivider(tabCount, '-');
        printLabeledComment(tabCount, "Terminal", root.getName());
        printLabeledComment(tabCount, "Desc", "TODO: Write a description of this terminal");
        printDivider(tabCount, '-');
    }
    
    // Finish
    public void Finish(Terminal.Node root, DFS.NextAction lastAction) {
        // Terminates the top-level declaration after its final name.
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
        // Rule ends at column 80: indent 0 gives 78 dashes, indent 2 gives 70.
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
        // Terminal gets 3 - 10/4 = 1 tab and Desc 3 - 5/4 = 2, so both values start at the same
        // column.
        int tabCount = 3 - ((label.length() + 1) / 4);
        for (int i = 0; i < tabCount; i++) {
            tabString += "\t";
        }
        stream.println(indentString + "//\t" + label + ":" + tabString + comment);
    }
}
