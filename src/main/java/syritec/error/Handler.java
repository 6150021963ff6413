package syritec.error;

import java.util.Collection;

/**
 * Receives Messages raised during compilation of RDL.
 * 
 */
public interface Handler {
	/**
	 * Logs a single message.
	 * 
	 * @param message Message to log
	 */
	void log(Message message);

	/**
	 * Logs all messages of a collection.
	 * 
	 * @param messages Collection of messages to log
	 */
	void log(Collection<? extends Message> messages);
}
