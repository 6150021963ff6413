/*
 * Writes a static design tree back out as formatted source text, with one namespace block per
 * non-root branch and one declaration per message, port, unit or terminal leaf. A depth-first
 * traversal drives it: setup keeps the config, Start opens the stream and prints the header,
 * license and change-log sections, the pre and post visits open and close namespace blocks, Visit
 * hands each leaf to a per-kind printer, and Finish closes the stream. The indentation depth is
 * shared between the visits and passed to each leaf printer, so pre and post visits must arrive
 * in matched pairs.
 */
package syritec.rdl.output;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;

import syritec.Main;
import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.jar.ClassResource;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.Message;
import syritec.rdl.Port;
import syritec.rdl.Static;
import syritec.rdl.StaticDestination;
import syritec.rdl.Terminal;
import syritec.tree.DFS;
import syritec.util.Pair;

public class Output extends syritec.io.Output implements StaticDestination {
    
    // Stream variable
    private PrintStream stream = null;
    private Config config = null;
    /**
     * Invariant: tabString holds exactly tabCount tab characters, which pop relies on when it
     * trims by length.
     */
    private int tabCount = 0;
    private String tabString = "";
    /**
     * Recorded by Start; this branch gets no namespace wrapper.
     */
    private Static.Node root;
    
    // Constructor
    public Output(Resource _resource) {
        super(_resource);
    }

    private void push() {
        tabCount++;
        tabString += "\t";
    }
    
    private void pop() {
        tabCount--;
        // Trimming to tabCount characters drops one tab because every character is a tab; a pop
        // without a matching push gives length -1 and substring throws.
        tabString = tabString.substring(0, tabCount);
    }
    
    // Preorder
    public DFS.NextAction PreVisit(Static.Branch branch, Static.Node firstChild) {
        // The root is excluded here and in PostVisit alike, so every push has a matching pop.
        if (root != branch) {
            printDivider(tabCount, '=');
            printLabeledComment(tabCount, "Namespace", branch.getName());
            printLabeledComment(tabCount, "Desc", "TODO: Write a description of this namespace");
            printDivider(tabCount, '=');
            stream.println(tabString + "namespace {");
            
            // Update the depth
            push();
        }
        return DFS.NextAction.Continue;
    }
    
    // Interorder
    public DFS.NextAction InterVisit(Static.Node prevChild, Static.Branch branch, Static.Node nextChild) {
        return DFS.NextAction.Continue;
    }
    
    // Leaf Node
    public DFS.NextAction Visit(Static.Node leaf) {
        if (leaf.getStatic() instanceof Message) {
            // Each printer writes its whole declaration from inside its constructor at the current
            // indentation, with complete = true; a leaf of any other static kind prints nothing.
            new MessageOutput(stream, tabCount, tabString, true, (Message)(leaf.getStatic()));
        } else if (leaf.getStatic() instanceof Port) {
            new PortOutput(stream, tabCount, tabString, true, (Port)(leaf.getStatic()));
        } else if (leaf.getStatic() instanceof Dynamic_Unit) {
            new UnitOutput(stream, tabCount, tabString, true, (Dynamic_Unit)(leaf.getStatic()));
        } else if (leaf.getStatic() instanceof Terminal) {
            new TerminalOutput(stream, tabCount, tabString, true, (Terminal)(leaf.getStatic()));
        }
        
        return DFS.NextAction.Continue;
    }
    
    // Postorder
    public DFS.NextAction PostVisit(Static.Branch branch, Static.Node lastChild) {
        if (root != branch) {
            // Update the depth
            pop();
            
            // Popped first, so the closing brace and name line up with the opening namespace line.
            stream.println(tabString + "} " + branch.getName() + ";");
            printDivider(tabCount, '=');
            stream.println();
        }
        return DFS.NextAction.Continue;
    }

    // Init
    public void Start(Static.Node _root) {
        root = _root;
        // Finish closes and clears this stream, so nothing may be printed after Finish.
        stream = resource.getOutputStream();
        
        printDivider(0, '=');
        printLabeledComment(0, "File", "$RCSfile$");
        printLabeledComment(0, "Version", "$Revision$");
        // Desc and Author lines appear only when setup supplied a config, the option exists and
        // its value is not the literal text null.
        if ((config != null) && (config.getOption("desc") != null) && !(config.getOption("desc").getValueAsString().equals("null"))) {
            printLabeledComment(0, "Desc", config.getOption("desc").getValueAsString());
        }
        if ((config != null) && (config.getOption("author") != null) && !(config.getOption("author").getValueAsString().equals("null"))) {
            printLabeledComment(0, "Author", config.getOption("author").getValueAsString());
        }
        printLabeledComment(0, "Copyright", "Copyright 2005-2007 Example Org");
        printLabel(0, "This copyright header must appear in all derivative works");
        printDivider(0, '=');
        stream.println();
        printDivider(0, '=');
        printLabeledComment(0, "Section", "License");
        printDivider(0, '=');
        // The license text comes from a License.txt class resource in Main's package and is copied
        // line by line as comments; the reader is closed after, with the stream under it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader((new ClassResource("License.txt", new syritec.io.jar.Package(Main.class.getPackage()))).getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                printComment(0, line);
            }
        } catch (IOException e) {
            printComment(0, "There was an internal error while generating the license terms!");
            printComment(0, "Please check http://rdl.example for the license.");
        }
        printDivider(0, '=');
        stream.println();
        printDivider(0, '=');
        printLabeledComment(0, "Section", "CVS Change Log");
        printDivider(0, '=');
        printLabel(0, "$" + "Log" + "$");
        printLabel(0, "");
        printDivider(0, '=');
        stream.println();
    }
    
    // Finish
    public void Finish(Static.Node root, DFS.NextAction lastAction) {
        stream.close();
        stream = null;
    }

    // Setup
    public boolean setup(Config _config, Map<String,Pair<Location,Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) {
        // Must run before Start for the Desc and Author lines to appear; it always reports
        // success.
        config = _config;
        return true;
    }
    
    private void printDivider(int indent, char dash) {
        String indentString = new String("");
        String dashString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }
        // Counts each tab as four columns plus the two slashes so the rule ends at column 80:
        // indent 0 gives 78 characters, indent 1 gives 74, indent 20 or more gives none.
        for (int i = indent * 4 + 2; i < 80; i++) {
            dashString += dash;
        }
        stream.println(indentString + "//" + dashString);
    }
    
    private void printLabel(int indent, String label) {
        String indentString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }
        stream.println(indentString + "//\t" + label);
    }
    
    private void printComment(int indent, String comment) {
        String indentString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }
        stream.println(indentString + "// " + comment);
    }
    
    private void printLabeledComment(int indent, String label, String comment) {
        String indentString = new String("");
        
        for (int i = 0; i < indent; i++) {
            indentString += "\t";
        }
        
        String tabString = new String("");
        int tabCount = 3 - ((label.length() + 1) / 4);
        for (int i = 0; i < tabCount; i++) {
            tabString += "\t";
        }
        stream.println(indentString + "//\t" + label + ":" + tabString + comment);
    }
}
