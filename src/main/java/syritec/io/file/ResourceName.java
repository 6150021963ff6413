/*
 * Filesystem flavour of the resource name, which resolves path elements into Directory branches
 * and File leaves.
 */
package syritec.io.file;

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
		super(true, _base, string);
	}
	
	@Override
	public boolean set(Resource _node)
	{
		Resource node = getBase();
		boolean retVal = false;
		// A non-negative count climbs that many parents from the base; a negative count starts at
		// the tree root.
		if (getParentCount() >= 0) {
			for (int i = 0; i < getParentCount(); i++) {
				node = node.getParent();
			}
		} else {
			node = node.getRoot();
		}
		ResourceGroup branch = (ResourceGroup) node;
		Iterator<String> i = iterator();
		while (i.hasNext()) {
			String name = i.next();
			// Every element but the last is a directory. A missing one is added as a Directory and
			// makes the result true. The last element is not looked up; the given node is attached
			// to the branch reached.
			if (i.hasNext()) {
				if (branch.get(name) == null) {
					branch = new Directory(name, (Directory) branch);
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
		retVal = new File(lastElement(), null);
		set(retVal);
		
		// When the path names a directory on disk, a Directory with the same name and parent is
		// returned in place of the File.
		if (new java.io.File(retVal.toString()).isDirectory()) {
			retVal = new Directory(lastElement(), (Directory) retVal.getParent());
		}
		return retVal;
	}
	
}
