package syritec.xml;

import syritec.error.Location;

/**
 * CData represents character data sections located between elements in the XML source.  They are
 * stored as "unnamed attributes" of the underlying element.
 *
 */
public class CData extends Attribute
{
	private static final long serialVersionUID = 1;

	/**
	 * Initializes the CData node.
	 *
	 * @param _parent - Parent element for the CData.
	 * @param _value - Actual character data for the node.
	 * @param _location - Location of the data within the document.
	 */
	public CData(Element _parent, String _value, Location _location)
	{
		// The first CData under a parent gets the null key. Later blocks, or ones with no parent,
		// get "UNNAMED_" plus a hex hash and a random suffix so their keys do not clash with it.
		super((_parent == null) || (_parent.get(null) != null)? // Is this the first CData block?
				"UNNAMED_" + Integer.toString( _value.hashCode() ^
				(_parent == null? 0 : _parent.size()), 16) + "_" +
				Integer.toHexString((int)(Math.random() * Integer.MAX_VALUE)) : null, _parent, _value, _location);
	}

	/**
	 * Compares against the super class, and tests if the class is type CData.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean equals(Object o)
	{
		// Detect if not a cdata
		if( !(o instanceof CData) ||
		     (super.equals(o) == false) )
		{
			return false;
		}

		return true;
	}

	/**
	 * Hashcode for CData, ultimately xor'd with the super class hashcode.
	 *
	 * {@inheritDoc}
	 */
	@Override public int hashCode()
	{
		return (getValue() == null? 0 : getValue().hashCode()) ^
			super.hashCode();
	}

	/**
	 * Creates a simple markup string for the CData.
	 *
	 * {@inheritDoc}
	 */
	@Override public String toString()
	{
		return "CData \"" + getValue() + "\"";
	}
}
