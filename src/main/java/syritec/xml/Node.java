package syritec.xml;

import syritec.error.Locatable;

/**
 * Base of XML node defintions, used to merge the AbstractNode with the Locatable class.
 *
 */
public interface Node extends syritec.tree.Node<String, Node, Element>, Locatable
{
}
