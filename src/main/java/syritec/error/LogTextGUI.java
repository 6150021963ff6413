/*
 * Shows logged messages in a Swing text area, appending one formatted line per message; clear
 * empties the display.
 */
package syritec.error;

import java.util.Collection;

import javax.swing.JTextArea;

public class LogTextGUI extends JTextArea implements Handler {
	private static final long serialVersionUID = 1L;

	@Override
	public void log(Message message) {
		append(message.getMessageClass().formatText(message) + "\n");
	}

	@Override
	public void log(Collection<? extends Message> messages) {
		for (Message message : messages)
			log(message);
	}
	
	public void clear() {
		setText("");
	}
}
