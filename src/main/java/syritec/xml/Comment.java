package syritec.xml;

import syritec.error.Location;

/**
 * Comment representation.  The comment is stored the same way as CData.
 *
 */
public class Comment extends CData
{
	private static final long serialVersionUID = 1;

	/**
	 * Initializes the comment.
	 *
	 * @param _parent - Parent XML element for the comment.
	 * @param _value - Comment text.
	 * @param _location - Location where the comment appears.
	 */
	public Comment(Element _parent, String _value, Location _location)
	{
		// Comments use CData's naming and equality, so only the instanceof test in equals tells
		// them apart.
		super(_parent, _value, _location);
	}
}
