/*
 * Jar flavour of the resource name, which resolves path elements into Package branches and
 * ClassResource leaves.
 */
package syritec.io.jar;

import java.util.Iterator;

import syritec.io.Resource;
import syritec.io.ResourceGroup;

public class ResourceName
	extends syritec.io.ResourceName
{
	
	private static final long serialVersionUID = 1L;
	
	public ResourceName(syritec.io.ResourceName other)
	{
		super(other);
	}
	
	public ResourceName() {
		super();
	}
	
	public ResourceName(Resource _base, int _parentCount)
	{
		super(_base, _parentCount);
	}
	
	public ResourceName(Resource _base, Resource _node)
	{
		super(_base, _node);
	}
	
	public ResourceName(Resource _base, String string)
	{
		super(false, _base, string);
	}
	
	@Override
	public boolean set(Resource _node)
	{
		Resource node = getBase();
		boolean retVal = false;
		if (getParentCount() >= 0) {
			for (int i = 0; i < getParentCount(); i++) {
				node = node.getParent();
			}
		} else {
			node = node.getRoot();
		}
		// When the climb or root lookup ends on null, nothing is attached and false is returned.
		if (node == null) return false;
		ResourceGroup branch = (ResourceGroup) node;
		Iterator<String> i = iterator();
		while (i.hasNext()) {
			String name = i.next();
			// Intermediate elements are packages, added when missing. The last element is not
			// looked up; the given node is attached to the branch reached.
			if (i.hasNext()) {
				if (branch.get(name) == null) {
					branch = new Package(name, (Package) branch);
					retVal = true;
				} else {
					branch = (ResourceGroup) branch.get(name);
				}
			} else {
				_node.setParent(branch);
			}
		}
		return retVal;
	}
	
	@Override
	public Resource create()
	{
		Resource retVal = get();
		if (retVal != null) return retVal;
		retVal = new ClassResource(lastElement(),
			null);
		set(retVal);
		// A leaf that set could not attach has no parent, and then null is returned.
		return (retVal.getParent() == null) ? null : retVal;
	}
	
}
