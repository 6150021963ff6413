package syritec.rdl;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * Holds a name in a namespace for a declaration that is given later (a forward name); binding puts
 * the declaration in its place. Static_Namespace binds namespaces first, so every namespace exists
 * before the declarations are placed.
 */
public class Static_Placeholder extends AbstractStatic {
	private Static xstatic = null;

	public Static_Placeholder(String _name, Static.Branch _parent, Location _location) {
		super(_name, _parent, null, _location);
	}

	/**
	 * The declaration this placeholder stands for, or null while it has not been given.
	 */
	public Static getStatic() {
		return xstatic;
	}

	/**
	 * The declaration may be built without a static parent; bind places it.
	 */
	public void setStatic(Static _static) {
		xstatic = _static;
	}

	/**
	 * Moves the declaration into this placeholder's name, which drops the placeholder from its
	 * namespace; a placeholder never given a declaration is reported as an unresolved identifier.
	 */
	public void bind(Handler handler) {
		Static.Node node = getStaticNode();
		if (xstatic == null) {
			handler.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedIdentifier"), new StaticIdentifier(node.getRoot(), node, null), (node.getParent() == null) ? null : node.getParent().getLocation()));
			return;
		}
		Static.Node target = xstatic.getStaticNode();
		if ((target == node) || (node.getParent() == null)) return;
		// setName would refuse a locked (already copied) declaration, so it is only renamed when
		// the names differ.
		if (!node.getName().equals(target.getName())) target.setName(node.getName());
		target.setParent(node.getParent());
	}
}
