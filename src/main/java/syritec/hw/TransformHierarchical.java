package syritec.hw;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.plugins.External;
import syritec.io.Resource;
import syritec.rdl.Dynamic_Map;
import syritec.rdl.Dynamic_Unit;
import syritec.tree.DFS.NextAction;
import syritec.tree.DFS.Visitor;
import syritec.util.Pair;

/**
 * The transform of a unit holding child units: its module instantiates the modules the children
 * leave and runs the channel wires two of them share between them. The wires a child leaves open
 * (the other end of the channel is elsewhere) and the children's external wires become ports of
 * this module, passed on to the parent in turn. Every module has the ports __Clock and __Reset.
 */
public abstract class TransformHierarchical implements Visitor<String, syritec.rdl.Dynamic.Node, syritec.rdl.Dynamic.Branch, syritec.rdl.Dynamic.Node> {
	/** The transform of the enclosing unit, or null for the map root. */
	protected final TransformHierarchical parent;
	/**
	 * The names of the shells written in this map, by declaration and ports: one map object, handed
	 * down from the map root.
	 */
	final Map<String, String> shells;
	/** The module being built. */
	protected Dynamic.Branch module;
	protected Expression clock;
	protected Expression reset;
	/** Where the externals of the children get their wires here. */
	protected External.Place place = External.Place.Hierarchy;
	/** Made when the module is named, so the map root's is the first resource written. */
	private Resource resource;
	private String instance;
	/** The wires of the children still waiting for the other end of their channel, by name. */
	private final Map<String, Dynamic_Wire> open = new LinkedHashMap<String, Dynamic_Wire>();
	/** The externals of the children, which the parent wires too. */
	private final List<External> externals = new Vector<External>();

	protected TransformHierarchical(TransformHierarchical _parent) {
		parent = _parent;
		shells = (parent == null) ? new HashMap<String, String>() : parent.shells;
	}

	/**
	 * The resource a module of this name is written into.
	 */
	protected abstract Resource create(String moduleName);

	/**
	 * Writes the module, and the modules below it, into the resource.
	 */
	protected abstract void write(Dynamic_Module _module, Resource _resource);

	/**
	 * The node's place in the map: the names from below the map down to node, joined by "_" (the
	 * map's own name for the map), with what a name cannot hold turned into "_".
	 */
	public static String path(syritec.rdl.Dynamic.Node node) {
		return path(node, false);
	}

	/**
	 * With inUnit, the place in the enclosing unit only (an element of an array of units: pair_[1]).
	 */
	static String path(syritec.rdl.Dynamic.Node node, boolean inUnit) {
		String retVal = null;
		for (syritec.rdl.Dynamic.Node current = node; (current != null) && !(current.getDynamic() instanceof Dynamic_Map)
				&& !(inUnit && (current != node) && (current.getDynamic() instanceof Dynamic_Unit)); current = current.getParent())
			retVal = current.getName() + ((retVal == null) ? "" : "_" + retVal);
		if (retVal == null) retVal = node.getName();
		return retVal.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * A reference to a new wire of the module.
	 */
	public static Expression wire(Dynamic.Branch _module, String name, Type type, int width, String group) {
		return new Expression_Reference(new Dynamic_Wire(name, _module, type, new Expression_ConstantInt(width), group).getDynamicNode());
	}

	/**
	 * Gives the module its clock and reset.
	 */
	protected void clocks() {
		clock = wire(module, "__Clock", Type.Input, 1, null);
		reset = wire(module, "__Reset", Type.Input, 1, null);
	}

	@Override
	public void Start(syritec.rdl.Dynamic.Node root) {
		instance = path(root, true);
		module = (Dynamic.Branch) new Dynamic_Module(path(root), null).getDynamicNode();
		resource = create(module.getName());
		clocks();
	}

	@Override
	public NextAction PreVisit(syritec.rdl.Dynamic.Branch branch, syritec.rdl.Dynamic.Node firstChild) {
		return NextAction.Continue;
	}

	@Override
	public NextAction InterVisit(syritec.rdl.Dynamic.Node prevChild, syritec.rdl.Dynamic.Branch branch, syritec.rdl.Dynamic.Node nextChild) {
		return NextAction.Continue;
	}

	@Override
	public NextAction Visit(syritec.rdl.Dynamic.Node leaf) {
		return NextAction.Continue;
	}

	@Override
	public NextAction PostVisit(syritec.rdl.Dynamic.Branch branch, syritec.rdl.Dynamic.Node lastChild) {
		return NextAction.Continue;
	}

	/**
	 * Takes the module a child unit left: instantiates it, runs the wires it shares with an earlier
	 * child between them, keeps the others open and wires its externals here.
	 */
	void addChild(String name, String moduleName, Map<String, Dynamic_Wire> childOpen, List<External> childExternals) {
		Dynamic.Branch child = (Dynamic.Branch) new Dynamic_Instance(name, module, moduleName).getDynamicNode();
		new Dynamic_Connection("__Clock", child, clock);
		new Dynamic_Connection("__Reset", child, reset);
		for (Dynamic_Wire wire : childOpen.values()) {
			String wireName = wire.getDynamicNode().getName();
			new Dynamic_Connection(wireName, child, new Expression_NamedReference(wireName));
			// A channel's wires have the same names at both ends: the second end met joins them.
			if (open.remove(wireName) != null) new Dynamic_Wire(wireName, module, Type.Wire, wire.getWidth().a, "Channels");
			else open.put(wireName, wire);
		}
		for (External external : childExternals) {
			Pair<String, Expression> wire = external.getWire(place, module);
			if (wire != null) {
				new Dynamic_Connection(wire.a, child, wire.b);
				externals.add(external);
			}
		}
	}

	/**
	 * Open wires become ports, passed to the parent; the map root, with no parent, leaves them
	 * unconnected inside.
	 */
	@Override
	public void Finish(syritec.rdl.Dynamic.Node root, NextAction lastAction) {
		for (Dynamic_Wire wire : open.values()) {
			if (parent == null) new Dynamic_Wire(wire.getDynamicNode().getName(), module, Type.Wire, wire.getWidth().a, "Channels");
			else wire.copy(wire.getDynamicNode().getName(), module);
		}
		if (resource != null) write((Dynamic_Module) module.getDynamic(), resource);
		if (parent != null) parent.addChild(instance, module.getName(), open, externals);
	}
}
