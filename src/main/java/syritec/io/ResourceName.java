package syritec.io;

import java.util.List;

import syritec.tree.AbstractIdentifier;

/**
 * Names a resource by a path of names from a base resource, the parts written with "/" between
 * them. The file and package trees have their own names, which build their own kind of resource.
 */
public class ResourceName extends AbstractIdentifier<String, Resource, ResourceGroup> {
	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = "/";

	public ResourceName(ResourceName other) {
		super(other.getBase(), other.getParentCount(), ResourceGroup.class, Resource.class);
		// The int constructor turns any negative count into -1, which is the same meaning.
		addAll(other);
	}

	public ResourceName() {
		super(ResourceGroup.class, Resource.class);
	}

	public ResourceName(Resource _base, int _parentCount) {
		super(_base, _parentCount, ResourceGroup.class, Resource.class);
	}

	public ResourceName(Resource _base, Resource _node) {
		super(_base, _node, ResourceGroup.class, Resource.class);
	}

	public ResourceName(Resource _base, String string) {
		this(true, _base, string);
	}

	/**
	 * @param parentReferences
	 *            true where ".." steps up a group (files); otherwise a leading "/" starts at the
	 *            root (packages).
	 */
	protected ResourceName(boolean parentReferences, Resource _base, String string) {
		super(_base, string, SEPARATOR, parentReferences ? ".." : null, ResourceGroup.class, Resource.class);
	}

	@Override
	public String toString() {
		return toString(SEPARATOR);
	}

	/**
	 * Without a base, the names joined by the separator; with one, the whole path of the named
	 * resource, starting from the root of the base's tree.
	 */
	public String toString(String separator) {
		StringBuilder names = new StringBuilder();
		for (String name : this) {
			if (names.length() > 0) names.append(separator);
			names.append(name);
		}
		if (getBase() == null) return names.toString();

		Resource start = getBase();
		if (getParentCount() < 0) {
			start = start.getRoot();
		} else {
			for (int i = 0; i < getParentCount() && start != null; i++)
				start = start.getParent();
		}
		if (start == null) return names.toString();

		List<Resource> path = start.getRootList();
		// The root gives its own path, except when it is the very resource named, which would
		// otherwise ask this name for its path again.
		if (path.size() == 1 && isEmpty()) return start.getName();
		StringBuilder retVal = new StringBuilder(path.get(0).toString(separator));
		for (Resource node : path.subList(1, path.size()))
			retVal.append(separator).append(node.getName());
		if (names.length() > 0) retVal.append(separator).append(names);
		return retVal.toString();
	}

	/**
	 * @return the named resource when it is in the tree; the file and package names also add it.
	 */
	public Resource create() {
		return get();
	}
}
