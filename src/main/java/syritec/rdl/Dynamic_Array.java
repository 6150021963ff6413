package syritec.rdl;

import java.util.List;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * An array of dynamics (unit instances, say): element "[0]" is the one given, and resolving fills
 * in "[1]" up to the "!bound" parameter by copying it.
 */
public class Dynamic_Array extends AbstractDynamic {
	/**
	 * _element and _bound are copied in as "[0]" and "!bound"; copies pass null for both and get
	 * them from childCopy.
	 */
	public Dynamic_Array(String _name, Dynamic.Branch _parent, Dynamic _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, null);
		init(_element, _bound);
	}

	/**
	 * An array declaration.
	 */
	public Dynamic_Array(String _name, Static.Branch _parent, Dynamic _element, Parameter _bound, Location _location) {
		super(_name, _parent, 4, _location, null, null);
		init(_element, _bound);
	}

	private void init(Dynamic _element, Parameter _bound) {
		Dynamic.Branch branch = (Dynamic.Branch) getDynamicNode();
		if (_bound != null) _bound.copy("!bound", branch, _bound.isOpaque(), _bound.getLocation(), (Indirect.Branch) _bound.getIndirectNode(), true);
		if (_element != null) _element.copy("[0]", branch, _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	@Override
	public Dynamic_Array copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Array retVal = new Dynamic_Array(_name, _parent, null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	void addDeclarationList(List declarationList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The elements are made before the children resolve, so they resolve with them and exist
	 * before anything waiting on this array is told it does.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		Integer bound = callback ? null : bound(this, resolveTable, markSet, general);
		Dynamic.Branch branch = (Dynamic.Branch) getDynamicNode();
		Dynamic.Node first = branch.get("[0]");
		for (int i = 1; (bound != null) && (first != null) && (i < bound); i++) {
			if (branch.get("[" + i + "]") == null) first.getDynamic().copy("[" + i + "]", branch, first.getDynamic().isOpaque(), first.getDynamic().getLocation(), (Indirect.Branch) first.getDynamic().getIndirectNode(), true);
		}
		return super.resolve(resolveTable, markSet, callback, general);
	}

	/**
	 * Resolves the "!bound" child of an array and gives its value, reporting a bound that is not a
	 * positive integer (null is then returned).
	 */
	static Integer bound(AbstractDynamic array, ResolveTable resolveTable, Set<String> markSet, boolean general) {
		Dynamic.Node node = ((Dynamic.Branch) array.getDynamicNode()).get("!bound");
		if ((node != null) && (node.getDynamic() instanceof AbstractDynamic)) ((AbstractDynamic) node.getDynamic()).resolve(resolveTable, markSet, false, general);
		Integer bound = Parameter_Value.integer(array, "!bound");
		if ((bound == null) || (bound < 1)) {
			resolveTable.log(new DefaultMessage(array.getDynamicNode().getLocation(), new UnresolvedMessageClass("ArrayBadBound"), bound));
			return null;
		}
		return bound;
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
