package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import syritec.error.Location;
import syritec.util.Pair;

/**
 * An external: a plugin of a unit, platform or map, a platform's terminal type, or a language. Its
 * "!root" parameter names the plugin, its optional "!filter" the language (a literal) or the
 * platform (a static identifier) it applies to, and its arguments follow as "$0", "$1", ...
 */
public class Dynamic_External extends AbstractDynamic {
	/**
	 * _root, _filter and _arguments are copied in; copies pass null for all three and get them
	 * from childCopy.
	 */
	public Dynamic_External(String _name, Dynamic.Branch _parent, Parameter _root, Parameter _filter, List<Parameter> _arguments, Location _location, Indirect.Branch _original) {
		super(_name, _parent, 4, _location, _original, null);
		init(_root, _filter, _arguments);
	}

	/**
	 * An external declaration.
	 */
	public Dynamic_External(String _name, Static.Branch _parent, Parameter _root, Parameter _filter, List<Parameter> _arguments, Location _location) {
		super(_name, _parent, 4, _location, null, null);
		init(_root, _filter, _arguments);
	}

	private void init(Parameter _root, Parameter _filter, List<Parameter> _arguments) {
		add("!root", _root);
		add("!filter", _filter);
		if (_arguments != null) for (Parameter argument : _arguments) add("$" + size(), argument);
	}

	private void add(String name, Parameter parameter) {
		if (parameter != null) parameter.copy(name, (Dynamic.Branch) getDynamicNode(), parameter.isOpaque(), parameter.getLocation(), (Indirect.Branch) parameter.getIndirectNode(), true);
	}

	@Override
	public Dynamic_External copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_External retVal = new Dynamic_External(_name, _parent, null, null, null, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	void addDeclarationList(List declarationList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The "!root" parameter and the plugin name it holds (null when it holds none), or null when
	 * there is no root.
	 */
	public Pair<Parameter_Value, String> getRoot() {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!root");
		if ((node == null) || !(node.getDynamic() instanceof Parameter_Value)) return null;
		Parameter_Value root = (Parameter_Value) node.getDynamic();
		return new Pair<Parameter_Value, String>(root, (root.getValue() == null) ? null : root.getValue().getAsString());
	}

	/**
	 * The number of arguments.
	 */
	public int size() {
		int retVal = 0;
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
			if (!entry.getKey().startsWith("!") && (entry.getValue().getDynamic() instanceof Parameter)) retVal++;
		}
		return retVal;
	}

	/**
	 * The argument at index, with its name.
	 */
	public Pair<Parameter, String> getArgument(int index) {
		for (Map.Entry<String, Dynamic.Node> entry : (Dynamic.Branch) getDynamicNode()) {
			if (!entry.getKey().startsWith("!") && (entry.getValue().getDynamic() instanceof Parameter) && (index-- == 0)) return new Pair<Parameter, String>((Parameter) entry.getValue().getDynamic(), entry.getKey());
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Whether this external applies to the platform: it does unless its filter names a platform
	 * declaration that platform is not an instance of.
	 */
	public boolean filterPlatform(Dynamic_Platform platform) {
		Dynamic.Node node = ((Dynamic.Branch) getDynamicNode()).get("!filter");
		Value value = ((node == null) || !(node.getDynamic() instanceof Parameter_Value)) ? null : ((Parameter_Value) node.getDynamic()).getValue();
		if ((value == null) || (value.getStaticIdentifier() == null)) return true;
		Static.Node named = (value.getStaticIdentifier().getBase() == null) ? null : value.getStaticIdentifier().get();
		return (named != null) && (named.getStatic() == platform || ((named.getStatic() instanceof Dynamic) && Boolean.TRUE.equals(platform.namedMatch((Dynamic) named.getStatic()))));
	}

	/**
	 * Once its parameters are resolved, the resolution plugin the root names (when the
	 * configuration has one) checks the arguments.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = super.resolve(resolveTable, markSet, callback, general);
		Pair<Parameter_Value, String> root = getRoot();
		if ((resolveTable.getConfig() != null) && (root != null) && (root.b != null)) {
			Plugin plugin = resolveTable.getPlugin(root.b, this);
			Parameter_Value[] arguments = new Parameter_Value[size()];
			for (int i = 0; i < arguments.length; i++) arguments[i] = (Parameter_Value) getArgument(i).a;
			if ((plugin != null) && !plugin.resolveExist(this, arguments, resolveTable, getDynamicNode().getLocation())) retVal = false;
		}
		return retVal;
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
