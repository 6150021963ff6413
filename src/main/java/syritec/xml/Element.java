package syritec.xml;

import syritec.error.Location;
import syritec.tree.AbstractBranch;

/**
 * XML Element representation in the parse tree.  An element is a block of XML between opening and
 * closing tags.  The opening tag and enclosed attributes are found in the element, and the closing
 * tag is implied.
 *
 */
public class Element extends AbstractBranch<String, Node, Element>
	implements Node
{
	private static final long serialVersionUID = 1;

	/**
	 * Initializes the XML node, by setting the connected "AbstractNode" values and the type of the
	 * XML node.
	 *
	 * @param _name - Name of the XML node.
	 * @param _parent - Parent of the XML node.
	 * @param _type - Type the XML node.
	 * @param _location - Location where the node was found.
	 */
	public Element(String _name, Element _parent, String _type, Location _location)
	{
		// The branch key combines type and name, for example "field[a]". Two same-named children
		// with different types do not clash.
		super(_type + "[" + _name + "]", _parent, -1, Node.class, Element.class);

		// Set type
		type = _type;

		// Save location
		location = _location;
	}

	/**
	 * Tests equality of two XML nodes, by testing type and underlying "AbstractNode" values.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean equals(Object o)
	{
		// Detect if objects are both XML
		if( (o instanceof Element) &&
		    ((Element)o).type.equals(type) &&
			super.equals(o) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the hashcode of the node, by xor'ing the type hashcode with the "AbstractNode"
	 * consistent hashcode.
	 *
	 * {@inheritDoc}
	 */
	@Override public int hashCode()
	{
		return (type == null? 0 : type.hashCode()) ^
			super.hashCode();
	}

	/**
	 * Returns a simple markup version of the XML node.
	 *
	 * {@inheritDoc}
	 */
	@Override public String toString()
	{
		// getName() never returns null in this class, so the name attribute is always printed.
		return "<" + type + (getName() == null? "" : " name=\"" + getName() + "\"") + "/>";
	}

	/**
	 * Retrieves the type of the XML node.
	 * @return Type of the XML node.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the type of the XML node.
	 *
	 * @param _type - New type of the node.
	 */
	public void setType(String _type)
	{
		type = _type;
	}

	/**
	 * Gets the name of the XML node.  If the name is not found as a defined attribute, then a
	 * pseudo-random name is generated.
	 *
	 * {@inheritDoc}
	 */
	@Override public String getName()
	{
		if(super.getName() == null)
		{
			// The generated name is random on every call, so repeated calls on an unnamed element
			// give different strings.
			return "UNNAMED_" + Integer.toHexString(hashCode()) + "_" +
				Integer.toHexString((int)(Math.random() * Integer.MAX_VALUE));
		}

		return super.getName();
	}

	/**
	 * Returns the location where the XML node was defined in the XML document.
	 *
	 * {@inheritDoc}
	 */
	@Override public Location getLocation()
	{
		return location;
	}

	/**
	 * Extract value for the specified attribute name, if the attribute exists and is of the
	 * correct node type.
	 *
	 * @param attribute - Name of the attribute to extract.
	 * @return Extracted attribute value.
	 */
	public String extractAttribute(String attribute)
	{
		Node node = get(attribute);
		// A CData stored under the null key also matches extractAttribute(null), because CData
		// extends Attribute.
		if(node != null && node instanceof Attribute)
			return ((Attribute) node).getValue();

		return null;
	}


	private String type = null; // Type of the XML node
	private final Location location; // Location of the XML node in the document
}
