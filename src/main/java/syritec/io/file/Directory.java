/*
 * Represents a filesystem directory as a branch of the resource tree, holding File leaves and
 * child Directory nodes. A root node keeps a java.io.File path and builds its own parent lazily
 * from that path. A child node keeps only its name and gets its path string from a ResourceName
 * walk through its ancestors. The filesystem calls in exists, create, delete and populate all work
 * on that string. Name and parent cannot be changed once set.
 */
package syritec.io.file;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractBranch;
import syritec.util.Helpers;
import syritec.util.Pair;

public class Directory
	extends AbstractBranch<String, Resource, ResourceGroup>
	implements ResourceGroup, Destination
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set for a root directory; null for a child, whose location comes from its parent chain.
	 */
	private final java.io.File path;
	
	public Directory(java.io.File _path)
	{
		super(null, null, -1, Resource.class, ResourceGroup.class);
		path = _path;
	}
	
	public Directory(String _name, Directory _parent)
	{
		super(_name, _parent, -1, Resource.class, ResourceGroup.class);
		path = null;
	}
	
	/**
	 * Copies a flat set of files. Each non-group child of the source becomes a File of the same
	 * name here, and subgroups are skipped. A target that already exists or cannot be created is
	 * left alone, yet the result is still true whenever the source is a group.
	 */
	public boolean copy(Resource resource, Pair<String, String>... replace)
	{
		if ( ! (resource instanceof ResourceGroup)) return false;
		ResourceGroup group = (ResourceGroup) resource;
		group.populate();
		for (Resource source : group.values()) {
			if (source instanceof ResourceGroup) continue;
			File dest = new File(source.getName(), this);
			if ( ! dest.exists() && dest.create()) {
				dest.copy(source, replace);
			}
		}
		return true;
	}
	
	public boolean create()
	{
		if (exists()) return true;
		return new java.io.File(toString()).mkdirs();
	}
	
	/**
	 * Resolves the name from this directory. When no node is found, a File leaf is attached by
	 * set, which adds any missing Directory nodes on the way. If a group was asked for, a
	 * Directory with the same name and parent is returned instead.
	 */
	@Override
	public Resource create(syritec.io.ResourceName _resourceName, boolean group, String plugins)
	{
		ResourceName resourceName = new ResourceName(_resourceName);
		resourceName.setBase(this);
		Resource resource = resourceName.get();
		if (resource == null) {
			resource = new File(resourceName.lastElement(), null);
			resourceName.set(resource);
			if (group) {
				resource = new Directory(resourceName.lastElement(), (Directory) resource.getParent());
			}
		}
		return resource;
	}
	
	public boolean delete()
	{
		return Helpers.delete(new java.io.File(toString()));
	}
	
	public boolean exists()
	{
		return new java.io.File(toString()).exists();
	}
	
	public InputStream getInputStream()
	{
		throw new UnsupportedOperationException();
	}
	
	public PrintStream getOutputStream()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ResourceGroup getParent()
	{
		ResourceGroup retVal = super.getParent();
		if (retVal != null) return retVal;
		if (path == null) return null;
		// A root has no tree parent, so one is built from the parent of its path and kept, and
		// later calls return that same node.
		super.setParent(new Directory(path.getParentFile()));
		return super.getParent();
	}
	
	public java.io.File getPath()
	{
		// A child path is built by recursion, e.g. parent path /tmp and name out give /tmp/out;
		// the parent must be a Directory.
		if (path == null && getParent() != null) {
			return new java.io.File(((Directory) getParent()).getPath(), getName());
		}
		return path;
	}
	
	public void populate()
	{
		// The directory is made on disk first if missing. Subdirectories are not added, only plain
		// files whose names are not already present.
		if ( ! create()) return;
		// listFiles gives null when the path is a plain file or cannot be listed; nothing is added.
		java.io.File[] subfiles = new java.io.File(toString()).listFiles();
		if (subfiles == null) return;
		for (java.io.File subfile : subfiles) {
			if (subfile.isFile() && ! containsKey(subfile.getName())) {
				new File(subfile.getName(), this);
			}
		}
	}
	
	@Override
	public void setName(String _name)
	{
		// Only a change of name is refused; an equal name held in another String object is no change.
		if ( ! Helpers.nullEqual(getName(), _name)) throw new UnsupportedOperationException();
	}
	
	@Override
	public void setParent(ResourceGroup _parent)
	{
		// Only the current parent is accepted, compared by identity; for a root this is the lazily
		// built parent from getParent.
		if (_parent == getParent()) return;
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup)
	{
		return true;
	}
	
	@Override
	public String toString()
	{
		if (path != null) return path.toString();
		return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String toString(String separator)
	{
		if (path != null) {
			String retVal = path.toString();
			// A null separator keeps the platform separator; e.g. a\b with / gives a/b.
			if (separator != null) {
				retVal = retVal.replace(java.io.File.separator, separator);
			}
			return retVal;
		}
		return new ResourceName(this, 0).toString(separator);
	}
	
	@Override
	public syritec.io.ResourceName translate(syritec.io.ResourceName resourceName)
	{
		return new ResourceName(resourceName);
	}
	
}
