/*
 * Error signalling a change to a locked tree node; any message follows a fixed prefix.
 */
package syritec.tree;

public class TreeLockedException
extends Error
{
	private static final long serialVersionUID = 1L;
	public TreeLockedException()
	{
		super("Cannot modify a locked tree node.");
	}
	public TreeLockedException(String message)
	{
		super("Cannot modify a locked tree node: " + message);
	}
}
