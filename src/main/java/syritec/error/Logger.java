package syritec.error;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handler that passes every message on to each handler added to it.
 */
public class Logger implements Handler {
	/**
	 * Copied on write, since a handler may be added or removed from another thread while a message
	 * is passed on (the window runs commands on their own threads).
	 */
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public void addHandler(Handler handler) {
		handlers.add(handler);
	}

	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	@Override
	public void log(Message message) {
		for (Handler handler : handlers)
			handler.log(message);
	}

	@Override
	public void log(Collection<? extends Message> messages) {
		for (Message message : messages)
			log(message);
	}
}
