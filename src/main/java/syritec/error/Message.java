package syritec.error;

/**
 * A message logged to a Handler: where it arose, what class of message it is and its arguments.
 */
public interface Message extends Locatable {
	MessageClass getMessageClass();

	Object[] getArguments();

	MessageClass.Severity getSeverity();
}
