package syritec.error;

import syritec.xml.Element;

/**
 * The kind of a message: its severity and how its text is formed from its arguments.
 */
public interface MessageClass {
	/**
	 * From least to most severe.
	 */
	enum Severity {
		Info, Warning, Error, Fatal
	}

	Severity getSeverity(Message message);

	String formatText(Message message);

	Element formatXML(Message message);

	void setSeverity(Severity severity);

	void setFormatString(String formatString);
}
