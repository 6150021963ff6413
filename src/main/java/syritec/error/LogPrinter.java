/*
 * Writes each message to the given stream as soon as it is logged, one formatted line per message,
 * keeping nothing.
 */
package syritec.error;

import java.io.PrintStream;
import java.util.Collection;

public class LogPrinter implements Handler {
	private PrintStream out;
	
	public LogPrinter(PrintStream _out) {
		out = _out;
	}
	
	@Override
	public void log(Message message) {
		out.println(message.getMessageClass().formatText(message));
	}

	@Override
	public void log(Collection<? extends Message> messages) {
		for (Message message : messages)
			log(message);
	}
}
