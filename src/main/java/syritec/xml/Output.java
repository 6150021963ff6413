/*
 * Writes a tree as indented XML text to a resource's output stream, driven by a depth-first walk:
 * Start opens the stream and writes the declaration, PreVisit opens each element, InterVisit and
 * PostVisit write the child that has just been passed, and Finish closes the stream. The shared
 * state is the current indent, whether the open element's start tag has been closed, and a stack
 * with one flag per open element. Attribute nodes become name="value" pairs until an element or
 * character child appears; after that, character nodes are written as text or comments. Start must
 * run before any visit.
 */
package syritec.xml;

import java.io.PrintStream;
import java.util.Map;
import java.util.Stack;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.DFS.NextAction;
import syritec.util.Pair;

public class Output extends syritec.io.Output implements Destination {

	/**
	 * When true, each element with a known location gets an extra location attribute.
	 */
	private boolean locations = false;
	private PrintStream stream = null;
	private String tabString = null;
	/**
	 * True once the current start tag has been closed with ">", so later attribute-like children
	 * are written as content instead of name="value" pairs.
	 */
	private boolean elementPhase = false;
	/**
	 * One flag per open element, innermost on top: false until one of its children has been
	 * written on its own line, which then decides the line breaks and the closing tag's indent.
	 */
	private Stack<Boolean> multiContent;
	public Output(Resource resource, boolean locations) {
		super(resource);
		this.locations = locations;
	}
	public Output(Resource resource) {
		super(resource);
		locations = false;
	}

	/**
	 * @category Destination
	 * @category DFS
	 */
	@Override
	public NextAction PreVisit(Element element, Node firstChild) {
		// The parent's first child element starts a new line: a false flag means the parent's ">"
		// is still on the current line.
		if (multiContent.size() > 0) {
			if (!multiContent.pop())
				stream.println();
			multiContent.push(true);
		}
		elementPhase = false;
		stream.print(tabString+"<" + element.getType());
		// Indent grows by one tab per open element; PostVisit removes it again.
		tabString = tabString + '\t';
		if (locations && element.getLocation() != null)
			stream.print(" location=\"" + escape(element.getLocation().toString(), "") + "\"");
		// Content may follow; the start tag's ">" is printed here or in InterVisit once the first
		// content child is known.
		multiContent.push(false);
		if (!(firstChild == null)) {
			// element or character content follows, so the start tag is closed now
			if ((firstChild instanceof Element) || (firstChild instanceof CData)) {
				stream.print(">");
				elementPhase = true;
			}
		}
		return NextAction.Continue;
	}
	
	/**
	 * @category Destination
	 * @category DFS
	 */
	@Override
	public NextAction InterVisit(Node previousSibling, Element element, Node nextSibling) {
		// The previous child is only written now, because its form depends on whether the start
		// tag is still open.
		if (previousSibling instanceof Attribute) {
			if (elementPhase) {
				assert previousSibling instanceof CData;
				if (!multiContent.pop())
					stream.println();
				multiContent.push(true);
				if (previousSibling instanceof Comment) {
					stream.println(tabString + "<!--" + escape(((Attribute) previousSibling).getValue(), tabString+'\t'));
					stream.println(tabString + "-->");
				} else
					stream.println(tabString + escape(((Attribute) previousSibling).getValue(), ""));
			} else {
				assert !(previousSibling instanceof CData);
				stream.print(" " + ((Attribute) previousSibling).getName() + "=\""
						+ escape(((Attribute) previousSibling).getValue(), "") + "\"");
			}
		}
		// A plain attribute followed by content means the attribute list is over, so the start tag
		// is closed.
		if (previousSibling instanceof Attribute &&
				!(previousSibling instanceof CData) &&
				((nextSibling instanceof Element) || (nextSibling instanceof CData))) {
			stream.print(">");
			elementPhase = true;
		} else {
			assert (!(nextSibling instanceof Attribute) || (previousSibling instanceof CData))
					|| ((!(previousSibling instanceof Element) && !(previousSibling instanceof CData)));
		}
		return NextAction.Continue;
	}

	/**
	 * @category Destination
	 * @category DFS
	 */
	@Override
	public NextAction Visit(Attribute attribute) {
		return NextAction.Continue;
	}

	/**
	 * @category Destination
	 * @category DFS
	 */
	@Override
	public NextAction PostVisit(Element element, Node previousSibling) {
		// Read before any writing, since a multi-line last child below can still force the closing
		// tag onto its own indented line.
		boolean NewLine = multiContent.peek();
		if (previousSibling instanceof Attribute) {
			if (elementPhase) {
				assert previousSibling instanceof CData;
				if (NewLine) {
					if (previousSibling instanceof Comment) {
						stream.println(tabString + "<!--" + escape(((Attribute) previousSibling).getValue(), tabString+'\t'));
						stream.println(tabString + "-->");
					} else
						stream.println(tabString + escape(((Attribute) previousSibling).getValue(), ""));
				} else {
					if (previousSibling instanceof Comment) {
						// Text on one line stays inline, as in <a>x</a>; text with a newline moves
						// to its own lines.
						if (((Attribute) previousSibling).getValue().contains("\n")) {
							stream.println();
							stream.println(tabString + "<!--" + escape(((Attribute) previousSibling).getValue(), tabString+'\t'));
							stream.println(tabString + "-->");
							NewLine = true;
						} else {
							stream.print("<!--" + escape(((Attribute) previousSibling).getValue(), "") + "-->");
						}
					} else {
						if (((Attribute) previousSibling).getValue().contains("\n")) {
							stream.println();
							stream.println(tabString + escape(((Attribute) previousSibling).getValue(), ""));
							NewLine = true;
						} else {
							stream.print(escape(((Attribute) previousSibling).getValue(), ""));
						}
					}
				}
			} else {
				assert !(previousSibling instanceof CData);
				stream.print(" " + ((Attribute) previousSibling).getName() + "=\""
						+ escape(((Attribute) previousSibling).getValue(), "") + "\"");
			}
		}
		// Drops the tab added in PreVisit, so the closing tag lines up with its start tag.
		tabString = tabString.substring(0, tabString.length() - 1);
		// Without any content child the start tag is still open and is closed as an empty element.
		if (elementPhase)
			stream.println((NewLine? tabString : "") + "</" + element.getType() + ">");
		else
			stream.println("/>");
		// The parent has just received an element child, so its start tag is already closed.
		elementPhase = true;
		multiContent.pop();
		// Marks the parent's flag, because this element ended with a line break and the next
		// sibling or closing tag starts on a new line.
		if (multiContent.size() > 0) {
			multiContent.pop();
			multiContent.push(true);
		}
		return NextAction.Continue;
	}

	/**
	 * @category DFS
	 */
	@Override
	public void Start(Node root) {
		// The stack is created here, so visits need a fresh Start before each walk.
		stream = resource.getOutputStream();
		stream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		tabString = "";
		multiContent = new Stack<Boolean>();
	}
	
	/**
	 * @category DFS
	 */
	@Override
	public void Finish(Node root, NextAction lastAction) {
		// Releasing the stream means any visit after Finish needs another Start.
		multiContent = null;
		tabString = null;
		stream.close();
		stream = null;
	}

	@Override
	public boolean setup(Config cfg, Map<String, Pair<Location, Object>> arguments, Handler errors, boolean debug,
			ResourceGroup inputGroup) {
		// The global option "locations" asks for the form that writes where each element came from.
		if ((cfg != null) && (cfg.getOption("locations") != null) && Boolean.TRUE.equals(cfg.getOption("locations").getValue()))
			locations = true;
		// Setup always reports success; a missing or non-true option keeps the value set by the
		// constructor.
		return true;
	}

	/**
	 * Escapes markup characters. A newline continues at the given indent, a trailing newline is
	 * dropped and a tab becomes four spaces. For example, escape("a<b\nc\n", "\t") gives "a&lt;b",
	 * a line separator, then "\tc".
	 */
	public static String escape(String string, String tabString) {
		// Each character is handled once. A quote becomes &quot;, and a newline that is not the
		// last character becomes the platform line separator followed by the indent.
		String retVal = "";
		char[] inChars = string.toCharArray();
		for (int i = 0; i < inChars.length; i++) {
			switch (inChars[i]) {
			case '<':
				retVal += "&lt;";
				continue;
			case '>':
				retVal += "&gt;";
				continue;
			case '&':
				retVal += "&amp;";
				continue;
			case '"':
				retVal += "&quot;";
				continue;
			case '\n':
				if (i != inChars.length-1)
					retVal += System.getProperty("line.separator")+tabString;
				continue;
			case '\t':
				retVal += "    ";
				continue;
			default:
				retVal += inChars[i];
				continue;
			}
		}
		return retVal;
	}
}
