package syritec.rdl;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Locatable;
import syritec.error.Location;

/**
 * An object of the elaborated design (unit, platform, map, port, message, terminal, parameter,
 * channel, link, external), owning one node of the dynamic tree.
 */
public interface Dynamic extends Indirect {
	/**
	 * A tree node holding a dynamic object.
	 */
	public interface Node extends syritec.tree.Node<String, Node, Branch>, Locatable {
		public Dynamic getDynamic();

		/**
		 * The nearest enclosing unit, platform or map.
		 */
		public Branch getConcreteParent();
	}

	/**
	 * A branch of the dynamic tree.
	 */
	public interface Branch extends Node, syritec.tree.Branch<String, Node, Branch> {
	}

	public Node getDynamicNode();

	/**
	 * Rebuilds this object, children included, as _name under _parent.
	 */
	public Dynamic copy(String _name, Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue);

	public boolean isOpaque();

	public boolean resolve(Handler handler, Config config, boolean map);

	public boolean isResolved();

	public boolean isProxyResolved();

	public boolean typeMatch(Dynamic _dynamic);

	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable);
}
