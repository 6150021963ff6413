/*
 * Keeps every logged message in arrival order in a growable list, and prints them all as formatted
 * text lines on demand through emit.
 */
package syritec.error;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class LogHandler extends Vector<Message> implements Serializable, Cloneable, Handler, List<Message> {
	private static final long serialVersionUID = 0;
	
	public LogHandler() {
		// Starts with room for 10 messages and grows by 20 at a time.
		super(10, 20);
	}
	
	public void emit(PrintStream err) {
		for (Message message : this)
			err.println(message.getMessageClass().formatText(message));
	}

	@Override
	public void log(Message message) {
		add(message);
	}

	@Override
	public void log(Collection<? extends Message> messages) {
		addAll(messages);
	}
}
