package syritec.rdl;

/**
 * The depth-first walks of the port and terminal trees that the design text writer takes.
 */
public class DFS {
	/**
	 * Walks a port tree from root. A walk that is part of a larger hierarchy (a port written inside
	 * a unit or another declaration) skips Start and Finish, so the visitor writes no header of
	 * its own.
	 */
	public static class PortHierarchy extends syritec.tree.DFS.Default<String, Port.Node, Port.Branch, Port.Node> {
		public PortHierarchy(Port.Node root, boolean hierarchy) {
			super(root, Port.Branch.class, Port.Node.class, hierarchy);
		}
	}

	/**
	 * The same walk over a terminal tree.
	 */
	public static class TerminalHierarchy extends syritec.tree.DFS.Default<String, Terminal.Node, Terminal.Branch, Terminal.Node> {
		public TerminalHierarchy(Terminal.Node root, boolean hierarchy) {
			super(root, Terminal.Branch.class, Terminal.Node.class, hierarchy);
		}
	}
}
