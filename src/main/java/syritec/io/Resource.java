package syritec.io;

import java.io.InputStream;
import java.io.PrintStream;

import syritec.error.Location;
import syritec.tree.Node;
import syritec.util.Pair;

/**
 * A named resource in a tree of groups, such as a file in a directory or a resource in a package;
 * it is also the location of what is read from it.
 */
public interface Resource extends Node<String, Resource, ResourceGroup>, Location {
	/**
	 * @return the path of this resource, its parts joined by the separator.
	 */
	String toString(String separator);

	/**
	 * @return a stream that writes the resource, or null when it cannot be opened.
	 */
	PrintStream getOutputStream();

	/**
	 * @return a stream that reads the resource, or null when it cannot be opened.
	 */
	InputStream getInputStream();

	boolean exists();

	/**
	 * Makes the resource exist, with the groups above it.
	 * 
	 * @return true when it exists afterwards.
	 */
	boolean create();

	/**
	 * Copies the content of another resource into this one, applying each (pattern, replacement)
	 * pair to every line when any are given.
	 */
	boolean copy(Resource resource, Pair<String, String>... replace);
}
