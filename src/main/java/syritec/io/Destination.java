package syritec.io;

/**
 * A destination that is a group of resources, into which a walk writes resources by name.
 */
public interface Destination extends syritec.Destination {
	/**
	 * Gives the resource (a group when asked) under the name, relative to this destination, adding
	 * it and the groups above it to the tree when they are missing.
	 * 
	 * @param plugins
	 *            the plugins that produce the resource, or null.
	 */
	Resource create(ResourceName resourceName, boolean group, String plugins);
}
