/*
 * Represents a Java package as a branch of the jar resource tree, holding ClassResource leaves and
 * sub-packages. A node built from a package string keeps that string and builds its parent lazily
 * by cutting off the last dot-separated element. A node built from a name and parent has no string
 * and prints through a ResourceName walk. populate adds nothing, so children appear as names are
 * resolved through ResourceName.set.
 */
package syritec.io.jar;

import java.io.InputStream;
import java.io.PrintStream;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractBranch;
import syritec.util.Pair;

public class Package
	extends AbstractBranch<String, Resource, ResourceGroup>
	implements ResourceGroup
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null for nodes made from a name and parent; exists and the lazy parent both depend on it.
	 */
	private String packageName;
	
	public Package(String _name, Package _parent)
	{
		super(_name, _parent, -1, Resource.class, ResourceGroup.class);
		packageName = null;
	}
	
	public Package(java.lang.Package _package)
	{
		super(null, null, -1, Resource.class, ResourceGroup.class);
		packageName = _package.toString();
	}
	
	private Package(String _packageName)
	{
		super(null, null, -1, Resource.class, ResourceGroup.class);
		packageName = _packageName;
	}
	
	@Override
	public String toString()
	{
		if (packageName != null) {
			return packageName;
		}
		return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String toString(String separator)
	{
		if (packageName != null) {
			String retVal = packageName;
			if (separator != null) {
				// Dots become the separator, e.g. a.b.c with / gives a/b/c.
				retVal = retVal.replace(".", separator);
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
	
	@Override
	public ResourceGroup getParent()
	{
		ResourceGroup retVal = super.getParent();
		// For example, package name a.b.c gets parent a.b, which in turn gets a; a name without a
		// dot has no parent.
		if (retVal == null && packageName.lastIndexOf(".") != -1) {
			String parentString = packageName.substring(0,
				packageName.lastIndexOf("."));
			super.setParent(new Package(parentString));
			return super.getParent();
		}
		return retVal;
	}
	
	@Override
	public void setParent(ResourceGroup _parent)
	{
		// Only the current parent is accepted, and a lazily built parent counts as current.
		if (_parent == getParent()) return;
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setName(String _name)
	{
		if (getName() == _name || getName().equals(_name)) return;
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void populate()
	{
	}
	
	@Override
	public PrintStream getOutputStream()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InputStream getInputStream()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean exists()
	{
		// Only nodes carrying a package string report that they exist, so create succeeds for
		// those nodes alone.
		if (packageName != null) return true;
		return false;
	}
	
	@Override
	public boolean create()
	{
		return exists();
	}
	
	@Override
	public boolean copy(Resource resource, Pair<String, String>... replace)
	{
		throw new UnsupportedOperationException();
	}
	
}
