package syritec.xml;

import syritec.error.Location;
import syritec.tree.AbstractLeaf;

/**
 * Child attribute of an XML node.  Nodes can be of type "Element", "Attribute", or "CData".
 *
 */
public class Attribute extends AbstractLeaf<String, Node, Element> implements Node
{
	private static final long serialVersionUID = 1;

	/**
	 * Initializes the Attribute, setting its name and value.
	 *
	 * @param _name - Name for the attribute.
	 * @param _parent - Parent for the attribute in the parse tree.
	 * @param _value - Value to assign to the attribute.
	 * @param _location - Location within the XML document that the attribute is defined.
	 */
	public Attribute(String _name, Element _parent, String _value, Location _location)
	{
		// The name is the tree key under the parent. A CData passes null here for its first block.
		super(_name, _parent, Node.class);

		value = _value;
		location = _location;
	}


	/**
	 * Tests if the object is an attribute, who's name and value match, and who's parent, name, and
	 * value all test equal.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean equals(Object o)
	{
		// Detect if objects are both XML
		if( (o instanceof Attribute) &&
		    getValue().equals( ((Attribute)o).getValue() ) &&
		    super.equals(o) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Hashcode computed from the attribute's value and the name/parent hashcodes.
	 *
	 * {@inheritDoc}
	 */
	@Override public int hashCode()
	{
		// This must stay consistent with equals, which compares the value too. The value is
		// assumed non-null in equals, though it may be null here.
		return (getValue() == null? 0 : getValue().hashCode()) ^
			super.hashCode();
	}

	/**
	 * Returns a simple markup string for the attribute.
	 *
	 * {@inheritDoc}
	 */
	@Override public String toString()
	{
		return getName() + "=\"" + getValue() + "\"";
	}

	/**
	 * Retrieves the XML attribute's value.
	 *
	 * @return The XML attribute's value.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the XML attribute's value.
	 *
	 * @param _value - New value for the node.
	 */
	public void setValue(String _value)
	{
		value = _value;
	}

	/**
	 * Accesses the location where the attribute was defined.
	 *
	 * {@inheritDoc}
	 */
	@Override public Location getLocation()
	{
		return location;
	}


	private String value; // Value of the attribute
	private final Location location; // Location in XML file where the attribute was defined.
}
