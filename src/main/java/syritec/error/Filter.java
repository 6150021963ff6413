package syritec.error;

import java.util.Collection;

/**
 * Filters messages.
 * 
 */
public interface Filter {
	/**
	 * Check a single message against the filter criteria.
	 * 
	 * @param message Message to check
	 * 
	 * @return Collection of messages matching the filter criteria
	 */
	Collection<? extends Message> filter(Message message);
	
	/**
	 * Search a collection and return a sub-collection of message matching the filter criteria.
	 * 
	 * @param searchSet Set of messages to search
	 * 
	 * @return Collection of messages matching the filter criteria
	 */
	Collection<? extends Message> filter(Collection<? extends Message> searchSet);
}
