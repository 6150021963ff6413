/*
 * Formats a message as one line headed by severity and location, applying the format string to all
 * arguments, and as an element holding that text plus each argument's toString text. Unlike
 * DefaultMessageClass, it neither splits on a marker nor expands argument messages into nested
 * elements.
 */
package syritec.error;

import syritec.xml.CData;
import syritec.xml.Element;

public class LiteralMessageClass implements MessageClass {
	private String formatString;
	private Severity severity;
	
	public LiteralMessageClass(String _formatString, Severity _severity) {
		formatString = _formatString;
		severity     = _severity;
	}
	
	public String getFormatString() {
		return formatString;
	}
	
	public Severity getSeverity(Message message) {
		return severity;
	}
	
	public String formatText(Message message) {
		return severity + " at " + message.getLocation() + ": " + String.format(formatString, message.getArguments());
	}

	public Element formatXML(Message message) {
		Element retVal = new Element(null, null, "Message", message.getLocation());
		new CData(new Element(null, retVal, "text", null), formatText(message), null);

		for (Object argument : message.getArguments())
			new CData(new Element(null, retVal, "argument", null), argument.toString(), null);

		return retVal;
	}
	
	public void setSeverity(Severity _severity) {
		severity = _severity;
	}
	
	public void setFormatString(String _formatString) {
		formatString = _formatString;
	}
}
