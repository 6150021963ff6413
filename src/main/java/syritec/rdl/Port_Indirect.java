package syritec.rdl;

import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * A port typed by the name of a port or message declaration, held by its "!target" parameter (a
 * static identifier). Resolving copies the declaration into the indirect's place, under its name
 * and with its direction, optionality and connections.
 */
public class Port_Indirect extends AbstractPort {
	/**
	 * _target is copied in as "!target"; copies pass null and get it from childCopy.
	 */
	public Port_Indirect(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(true, false));
		init(_target);
	}

	public Port_Indirect(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractPort.ProxyBranch(_parent), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		init(_target);
	}

	public Port_Indirect(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractPort.ProxyBranch(null), true, new Port_Struct.Actual(_isCovariant, _isOptional));
		init(_target);
	}

	private void init(Parameter _target) {
		Port_Struct.init(this);
		if (_target != null) _target.copy("!target", (Port.Branch) getPortNode(), _target.isOpaque(), _target.getLocation(), (Indirect.Branch) _target.getIndirectNode(), true);
	}

	@Override
	public Port copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Indirect(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Indirect(_name, _parent, isOpaque, Port_Struct.actual(this).isCovariant(), Port_Struct.actual(this).isOptional(), null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	public Port copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		AbstractPort retVal = new Port_Indirect(_name, _parent, isAlias, isOpaque, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	/**
	 * Resolves "!target", puts a copy of the declaration it names in place of this port (in the
	 * port tree, else the dynamic tree) and resolves the copy. A declaration has no place to take,
	 * and stays as it is.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = callback || resolveChildren(resolveTable, markSet, general);
		Dynamic target = follow(this, Port.class, resolveTable);
		String name = getDynamicNode().getName();
		Port copy = null;
		if (target != null) {
			if (getPortNode().getParent() != null) copy = ((Port) target).copy(name, getPortNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) target.getIndirectNode(), true);
			else if (getDynamicNode().getParent() != null) copy = (Port) target.copy(name, getDynamicNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) target.getIndirectNode(), true);
		}
		if (copy == null) {
			resolveComplete(resolveTable, markSet, general);
			return retVal && (target != null);
		}
		replaced(this, copy);
		return ((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general) && retVal;
	}

	/**
	 * The declaration the "!target" of an indirect names, if it is of the given kind; an unknown
	 * name or another kind is reported, and null returned.
	 */
	static Dynamic follow(AbstractDynamic indirect, Class<?> kind, ResolveTable resolveTable) {
		Dynamic.Node node = ((Dynamic.Branch) indirect.getDynamicNode()).get("!target");
		Value value = ((node != null) && (node.getDynamic() instanceof Parameter_Value)) ? ((Parameter_Value) node.getDynamic()).getValue() : null;
		StaticIdentifier id = (value == null) ? null : value.getStaticIdentifier();
		Static.Node found = ((id == null) || (id.getBase() == null)) ? null : id.get();
		Static target = (found == null) ? null : found.getStatic();
		if (target instanceof Static_Placeholder) target = ((Static_Placeholder) target).getStatic();
		if (target == null) {
			resolveTable.log(new DefaultMessage(indirect.getDynamicNode().getLocation(), new UnresolvedMessageClass("UnresolvedIdentifier"), (value == null) ? null : value.getAsString(), ((id == null) || (id.getBase() == null)) ? null : id.getBase().getLocation()));
			return null;
		}
		if (!kind.isInstance(target)) {
			resolveTable.log(new DefaultMessage(indirect.getDynamicNode().getLocation(), new UnresolvedMessageClass("IndirectBadTarget"), id, kind.getSimpleName()));
			return null;
		}
		return (Dynamic) target;
	}

	/**
	 * The copy taking an indirect port's place takes over its direction, optionality and
	 * connections.
	 */
	static void replaced(Port indirect, Port copy) {
		if ((indirect.getPortActual() instanceof AbstractPort.DefaultActual) && (copy.getPortActual() instanceof AbstractPort.DefaultActual)) {
			AbstractPort.DefaultActual from = Port_Struct.actual(indirect);
			AbstractPort.DefaultActual to = Port_Struct.actual(copy);
			to.setCovariant(from.isCovariant());
			to.setOptional(from.isOptional());
			to.copyConnections(from);
		}
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return AbstractConcrete.sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return typeMatch(_dynamic);
	}
}
