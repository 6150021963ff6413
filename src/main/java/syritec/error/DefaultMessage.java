/*
 * Carries a message's location, its message class and its format arguments, and leaves text, XML
 * and severity to the message class, so one class can shape many messages. Being a Throwable, a
 * message can also be thrown.
 */
package syritec.error;

public class DefaultMessage extends Throwable implements Message{
	private static final long serialVersionUID = 1L;

	protected final Location     location;
	protected final MessageClass messageClass;
	protected final Object[]     arguments;
	
	public DefaultMessage(Location _location, MessageClass _messageClass, Object... _arguments) {
		location     = _location;
		messageClass = _messageClass;
		arguments    = _arguments;
	}
	
	@Override
	public String toString() {
		return messageClass.formatText(this);
	}
	
	public Location getLocation() {
		return location;
	}

	public MessageClass getMessageClass() {
		return messageClass;
	}
	
	/**
	 * Keeps this message's location but takes a new class and arguments, returning a fresh
	 * message.
	 */
	public Message copy(MessageClass messageClass, Object[] arguments) {
		return new DefaultMessage(getLocation(), messageClass, arguments);
	}
	
	public Object[] getArguments() {
		return arguments;
	}
	
	/**
	 * Severity is asked of the message class with this message passed in.
	 */
	public MessageClass.Severity getSeverity() {
		return getMessageClass().getSeverity(this);
	}
}
