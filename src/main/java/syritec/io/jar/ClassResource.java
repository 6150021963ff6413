/*
 * Represents a class or other file found through the system class loader, as a read-only leaf
 * under a Package tree. Given a parent, the constructor parses its name relative to that parent
 * and attaches itself, adding any missing packages on the way. Reading builds a slash-separated
 * classpath name from the root package and this node's path below it.
 */
package syritec.io.jar;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractLeaf;
import syritec.util.Pair;

public class ClassResource
	extends AbstractLeaf<String, Resource, ResourceGroup>
	implements Resource
{
	
	private static final long serialVersionUID = 1L;
	
	public ClassResource(String _name, Package _parent)
	{
		super(((_parent == null) ? _name : null), null, Resource.class);
		if (_parent != null) {
			// The last parsed element becomes this node's name, and set places the node under the
			// packages named before it.
			ResourceName name = new ResourceName(_parent, _name);
			setName(name.lastElement());
			name.set(this);
		}
	}
	
	@Override
	public String toString()
	{
		if (getParent() == null) {
			return getName();
		}
		return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String toString(String separator)
	{
		if (getParent() == null) {
			return getName();
		}
		return new ResourceName(this, 0).toString(separator);
	}
	
	@Override
	public PrintStream getOutputStream()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InputStream getInputStream()
	{
		ResourceName rn = new ResourceName(getRoot(), this);
		rn.setBase(null);
		// A root built from java.lang.Package prints as "package x.y", so the prefix is dropped.
		// For example, package com.example gives com/example/ followed by the name path below the
		// root.
		String resourceString = getRoot().toString();
		if (resourceString.startsWith("package ")) {
			resourceString = resourceString.replaceFirst("package ", "");
		}
		resourceString = resourceString.replace(".", "/") + "/" + rn.toString();
		return ClassLoader.getSystemResourceAsStream(resourceString);
	}
	
	@Override
	public boolean exists()
	{
		// The stream opened for this check is closed again.
		InputStream inputStream = getInputStream();
		if (inputStream == null) return false;
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		return true;
	}
	
	@Override
	public boolean create()
	{
		// Nothing can be created here; the result only tells whether the resource is already
		// reachable on the classpath.
		return exists();
	}
	
	@Override
	public boolean copy(Resource resource, Pair<String, String>... replace)
	{
		throw new UnsupportedOperationException();
	}
	
}
