package syritec.error;

/**
 * Interface for an object to be considered locatable. Descendants of locatable must implement getLocation() and 
 * provide valid source file location information.
 * 
 */
public interface Locatable {
	/**
	 * Returns a file location for which the implemented object can be tracked.
	 * 
	 * @return Location
	 */
	Location getLocation();
}
