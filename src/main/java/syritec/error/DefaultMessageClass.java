/*
 * Formats messages as a text line prefixed with severity and location, with an optional
 * right-aligned tail, and as an element tree that nests argument messages. Format string and
 * severity can be changed through the setters, and later messages pick up the new values.
 */
package syritec.error;

import syritec.xml.CData;
import syritec.xml.Element;

public abstract class DefaultMessageClass implements MessageClass {
	protected String formatString;
	protected Severity severity;
	
	public DefaultMessageClass(String _formatString, Severity _severity) {
		formatString = _formatString;
		severity     = _severity;
	}
	
	public Severity getSeverity(Message message) {
		return severity;
	}
	
	public String formatText(Message message) {
		int breakIndex = formatString.indexOf("%|");
		
		// The split applies when the first argument is an Integer, or when there are no arguments,
		// as formatting the whole text would fail on the marker.
		if (breakIndex != -1 && (message.getArguments().length == 0 || message.getArguments()[0] instanceof Integer)) {
			// Both halves are formatted against the full argument array, so each starts again from
			// the first argument: with left "x%d", right "line %d" and argument 7, both halves
			// show 7.
			String left  = severity + " at " + message.getLocation() + ": " + String.format(formatString.substring(0, breakIndex), message.getArguments());
			String right = String.format(formatString.substring(breakIndex + 2), message.getArguments());
			
			String padding = "";
			
			// Pads so the line reaches 80 characters: a left of 50 and a right of 10 get 20
			// spaces, and when the two already reach 80 no padding is added.
			for (int i = 0; i < 80-left.length()-right.length(); i++)
				padding += " ";
			
			return left + padding + right;
		}
		
		return severity + " at " + message.getLocation() + ": " + String.format(formatString, message.getArguments());
	}

	public Element formatXML(Message message) {
		Element retVal = new Element(null, null, "Message", message.getLocation());
		new CData(new Element(null, retVal, "text", null), formatText(message), null);

		// An argument that is itself a Message is formatted by its own class and attached under
		// this element through setParent, so nested messages become nested elements; any other
		// argument becomes an argument element holding its toString text.
		for (Object argument : message.getArguments()) {
			if (argument instanceof Message) {
				Message _message = (Message)argument;
				_message.getMessageClass().formatXML(_message).setParent(retVal);
			}
			else {
				new CData(new Element(null, retVal, "argument", null), argument.toString(), null);
			}
		}

		return retVal;
	}
	
	public void setSeverity(Severity _severity) {
		severity = _severity;
	}
	
	public void setFormatString(String _formatString) {
		formatString = _formatString;
	}
}
