package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Pair;

/**
 * Base of the concrete dynamics (units, platforms and maps): a branch holding instances,
 * parameters, ports or terminals, channels or links and externals.
 */
abstract class AbstractConcrete extends AbstractDynamic {
	private List<Pair<String, Location>> duplicateMembers = null;

	/**
	 * A declaration.
	 */
	AbstractConcrete(String _name, Static.Branch _parent, Location _location) {
		super(_name, _parent, 8, _location, null, null);
	}

	/**
	 * An instance; _original is the indirect node of what it is copied from.
	 */
	AbstractConcrete(String _name, Dynamic.Branch _parent, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 8, _location, _original, null);
	}

	/**
	 * Each declaration is a list: a Dynamic, then the name/location pairs it is instantiated as.
	 * A name already present is reported by finish instead of being copied.
	 */
	@Override
	public void addDeclarationList(List declList) {
		Dynamic.Branch branch = (Dynamic.Branch) getDynamicNode();
		for (Object declaration : declList) {
			Dynamic dynamic = null;
			if (declaration == null) continue;
			for (Object item : (List) declaration) {
				if (item instanceof Dynamic) dynamic = (Dynamic) item;
				else if ((dynamic != null) && (item instanceof Pair)) {
					Pair<String, Location> pair = (Pair<String, Location>) item;
					if (branch.get(pair.a) != null) {
						if (duplicateMembers == null) duplicateMembers = new Vector<Pair<String, Location>>();
						duplicateMembers.add(pair);
					} else dynamic.copy(pair.a, branch, dynamic.isOpaque(), pair.b, (Indirect.Branch) dynamic.getIndirectNode(), true);
				}
			}
		}
	}

	@Override
	public void addParameterList(List paramList) {
		super.addParameterList(paramList);
	}

	@Override
	public void addParameterConnections(List connList) {
		super.addParameterConnections(connList);
	}

	/**
	 * Parameters and their connections are resolved before the other children, so a width or an
	 * array bound that reads one sees the value the connections give it.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = true;
		if (!callback) {
			for (Map.Entry<String, Dynamic.Node> entry : new Vector<Map.Entry<String, Dynamic.Node>>(((Dynamic.Branch) getDynamicNode()).entrySet())) {
				Dynamic dynamic = entry.getValue().getDynamic();
				if (((dynamic instanceof Parameter) || (dynamic instanceof Parameter_Connection)) && !((AbstractDynamic) dynamic).resolve(resolveTable, markSet, false, general)) retVal = false;
			}
		}
		return super.resolve(resolveTable, markSet, callback, general) && retVal;
	}

	@Override
	boolean finish(ResolveTable resolveTable) {
		boolean retVal = true;
		if (duplicateMembers != null) {
			for (Pair<String, Location> pair : duplicateMembers) resolveTable.log(new DefaultMessage(pair.b, new UnresolvedMessageClass("DuplicateField"), pair.a, getDynamicNode().getLocation()));
			duplicateMembers = null;
			retVal = false;
		}
		return super.finish(resolveTable) && retVal;
	}

	/**
	 * Whether a child of the given kind sits here, directly or in an array.
	 */
	boolean holds(Class<?> kind) {
		return holds((Dynamic.Branch) getDynamicNode(), kind);
	}

	private static boolean holds(Dynamic.Branch branch, Class<?> kind) {
		for (Map.Entry<String, Dynamic.Node> entry : branch) {
			Dynamic dynamic = entry.getValue().getDynamic();
			if (kind.isInstance(dynamic) || ((dynamic instanceof Dynamic_Array) && holds((Dynamic.Branch) entry.getValue(), kind))) return true;
		}
		return false;
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return typeMatch(_dynamic);
	}

	/**
	 * Two dynamics match when they are of one kind and not copied from different declarations.
	 */
	static boolean sameKind(AbstractDynamic a, Dynamic b) {
		return (a.getClass() == b.getClass()) && !Boolean.FALSE.equals(a.namedMatch(b));
	}
}
