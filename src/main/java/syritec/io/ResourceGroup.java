package syritec.io;

import syritec.tree.Branch;

/**
 * A resource that holds other resources, such as a directory or a package.
 */
public interface ResourceGroup extends Resource, Branch<String, Resource, ResourceGroup> {
	/**
	 * Adds the resources that exist below this group and are not yet in the tree.
	 */
	void populate();

	/**
	 * @return the name as one of this group's tree, so that creating it makes this tree's kind of
	 *         resource.
	 */
	ResourceName translate(ResourceName resourceName);
}
