package syritec.hw;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.marshal.Array;
import syritec.hw.marshal.Marshal;
import syritec.hw.marshal.MarshalBranch;
import syritec.hw.marshal.Union;
import syritec.hw.plugins.Builder;
import syritec.hw.plugins.Channel;
import syritec.hw.plugins.External;
import syritec.hw.plugins.ModuleLibrary;
import syritec.io.Resource;
import syritec.plugins.Plugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.End2EndChannel;
import syritec.rdl.Indirect;
import syritec.rdl.Message;
import syritec.rdl.Message_Union;
import syritec.rdl.Parameter;
import syritec.rdl.Port;
import syritec.rdl.Static;
import syritec.rdl.Value;
import syritec.tree.AbstractLeaf;
import syritec.tree.DFS.NextAction;
import syritec.tree.DFS.Visitor;
import syritec.util.Helpers;
import syritec.util.Pair;

/**
 * The transform of a leaf unit. Its module, the wrapper, holds the unit's shell and a port module
 * per message port, which marshals the message to or from the wires of the port's channel (the
 * link generator's hardware), and the hardware of the unit's builders and the wires of its
 * externals. The shell is the module of the unit's own implementation, written too, named after
 * the unit's declaration: empty, or instantiating the module the library has under that name.
 * Its ports: __Clock, __Reset, __Ready (every port can go on), __Done (output: the unit is done
 * with this round; each port takes one write or read per round); for a message port p the message
 * (p, or for a union p_tag and p_member for each member), p_write (output port) or p_read (input
 * port) from the shell and p_ready to it; the external wires, the unit's parameters, and the
 * memory wires of AbstractMemoryBuilder.
 */
public abstract class TransformWrapper implements Visitor<String, syritec.rdl.Dynamic.Node, syritec.rdl.Dynamic.Branch, syritec.rdl.Dynamic.Node> {
	/**
	 * A message taken as its bits, in one signal: a member of a union, or a port's message that is
	 * no union.
	 */
	private static class Bits extends AbstractLeaf<String, Marshal, MarshalBranch> implements Marshal {
		private static final long serialVersionUID = 1L;
		private final int width;
		private final Expression signal;

		Bits(String _name, int _width, Expression _signal) {
			super(_name, null, Marshal.class);
			width = _width;
			signal = _signal;
		}

		@Override
		public int getMaximumDataWidth() {
			return width;
		}

		@Override
		public int getMaximumTagWidth() {
			return 0;
		}

		@Override
		public Expression getConstantWidth() {
			return new Expression_ConstantInt(width);
		}

		@Override
		public Expression getActualWidth() {
			return new Expression_ConstantInt(width);
		}

		@Override
		public Expression getTagWidth() {
			return new Expression_ConstantInt(0);
		}

		@Override
		public int getTagWidthInt() {
			return 0;
		}

		@Override
		public boolean isVariableWidth() {
			return false;
		}

		@Override
		public void generate(List<Dynamic> dynamicsList, Dynamic_Generate generate) {
		}

		@Override
		public Pair<Expression, Integer>[] getTagToWidth() {
			return null;
		}

		@Override
		public void generateUnmarshal(boolean remarshal, Expression source, List<Dynamic> dynamicsList, Dynamic_Generate generate) {
			Array.storeDynamic(new Dynamic_Logic(signal, source), dynamicsList, generate);
		}

		@Override
		public Expression generateMarshal(boolean remarshal, Expression addedWidth, Expression widthWidth, List<Dynamic> dynamicsList, Dynamic_Generate generate) {
			return signal;
		}
	}

	/**
	 * The wires AbstractMemoryBuilder leaves in the wrapper for the implementation, by prefix (the
	 * builder's name follows), and their direction at the shell.
	 */
	private static final String[] MEMORY = { "__DATAOUT_", "__DATAIN_", "__ADDRESS_", "__ENABLE_", "__WRITE_" };
	private static final Type[] MEMORY_TYPES = { Type.Input, Type.Output, Type.Output, Type.Output, Type.Output };

	private final TransformHierarchical parent;
	private final ModuleLibrary library;
	private final TransformMap.PluginLoader plugins;

	/** The modules being built, and the port module (with its instance) of the port at hand. */
	private Dynamic.Branch wrapper;
	private Dynamic.Branch shell;
	private Dynamic.Branch portModule;
	private Dynamic.Branch portInstance;
	/** The connections of the shell's instance. */
	private List<Pair<String, Expression>> shellConnections;
	/** The channel wires, the ends of channels that meet outside. */
	private Map<String, Dynamic_Wire> open;

	protected TransformWrapper(TransformHierarchical _parent, ModuleLibrary _library, TransformMap.PluginLoader _plugins) {
		parent = _parent;
		library = _library;
		plugins = _plugins;
	}

	/**
	 * The resource a module of this name is written into.
	 */
	protected abstract Resource create(String moduleName);

	/**
	 * Writes the module, and the modules below it, into the resource.
	 */
	protected abstract void write(Dynamic_Module module, Resource resource);

	@Override
	public void Start(syritec.rdl.Dynamic.Node root) {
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
	 * The unit is resolved whole: everything is built when it is left.
	 */
	@Override
	public void Finish(syritec.rdl.Dynamic.Node root, NextAction lastAction) {
		syritec.rdl.Dynamic.Branch unit = (syritec.rdl.Dynamic.Branch) root;
		String name = TransformHierarchical.path(root);
		String declaration = declaration(root);
		wrapper = (Dynamic.Branch) new Dynamic_Module(name, null).getDynamicNode();
		shell = (Dynamic.Branch) new Dynamic_Module(declaration, null).getDynamicNode();
		shellConnections = new Vector<Pair<String, Expression>>();
		open = new LinkedHashMap<String, Dynamic_Wire>();
		List<External> externals = new Vector<External>();

		Expression clock = TransformHierarchical.wire(wrapper, "__Clock", Type.Input, 1, null);
		Expression reset = TransformHierarchical.wire(wrapper, "__Reset", Type.Input, 1, null);
		Expression done = TransformHierarchical.wire(wrapper, "__Done", Type.Wire, 1, null);
		Expression ready = TransformHierarchical.wire(wrapper, "__Ready", Type.Wire, 1, null);
		shellPort("__Clock", Type.Input, null);
		shellPort("__Reset", Type.Input, null);
		shellPort("__Done", Type.Output, null);
		shellPort("__Ready", Type.Input, null);

		// Parameters first: the shell's external wires may take their widths from them.
		List<Pair<String, Integer>> parameters = new Vector<Pair<String, Integer>>();
		for (Map.Entry<String, syritec.rdl.Dynamic.Node> entry : unit) {
			Value value = (entry.getKey().startsWith("$") && (entry.getValue().getDynamic() instanceof Parameter)) ? ((Parameter) entry.getValue().getDynamic()).getValue() : null;
			if ((value != null) && (value.getInteger() != null)) {
				parameters.add(new Pair<String, Integer>(entry.getKey().substring(1), value.getInteger()));
				new Dynamic_Parameter(entry.getKey().substring(1), shell, new Expression_ConstantInt(value.getInteger()), false, "Parameters");
			}
		}

		List<Expression> readies = new Vector<Expression>();
		ports(unit, "", name, readies);
		new Dynamic_Logic(null, wrapper, ready, readies.isEmpty() ? new Expression_ConstantInt(1, 2, 1) : new Expression_Operation(Operation.BitAndAll, readies.toArray(new Expression[0])));

		for (Map.Entry<String, syritec.rdl.Dynamic.Node> entry : unit) {
			if (!(entry.getValue().getDynamic() instanceof Dynamic_External)) continue;
			Plugin plugin = plugins.loadPlugin((Dynamic_External) entry.getValue().getDynamic());
			if (plugin instanceof External) {
				External external = (External) plugin;
				Pair<String, Expression> outer = (external.getWire(External.Place.Shell, shell) == null) ? null : external.getWire(External.Place.Wrapper, wrapper);
				if (outer != null) {
					shellConnections.add(outer);
					externals.add(external);
				}
			}
			else if (plugin instanceof Builder) {
				((Builder) plugin).build(wrapper, clock, reset, ready, done);
				for (int i = 0; i < MEMORY.length; i++) {
					Dynamic.Node node = wrapper.get(MEMORY[i] + entry.getKey());
					if ((node != null) && (node.getDynamic() instanceof Dynamic_Wire)) shellPort(node.getName(), MEMORY_TYPES[i], ((Dynamic_Wire) node.getDynamic()).getWidth().a);
				}
			}
		}

		Dynamic_Instance implementation = (library == null) ? null : library.instantiate(declaration, "implementation");
		if (implementation != null) {
			Dynamic.Branch branch = (Dynamic.Branch) implementation.getDynamicNode();
			for (Pair<String, Integer> parameter : parameters)
				new Dynamic_Parameter(parameter.a, branch, new Expression_NamedReference(parameter.a), false, null);
			for (Pair<String, Expression> connection : shellConnections)
				new Dynamic_Connection(connection.a, branch, new Expression_NamedReference(connection.a));
			branch.setParent(shell);
		}

		// Instances of one declaration with alike ports share a shell; the first takes the
		// declaration's name.
		String signature = declaration + "\n" + signature(shell);
		String known = parent.shells.get(signature);
		if (known != null) shell.setName(known);
		else if (parent.shells.containsValue(declaration)) shell.setName(declaration + "_" + name);
		Dynamic.Branch shellInstance = (Dynamic.Branch) new Dynamic_Instance("shell", wrapper, shell.getName()).getDynamicNode();
		for (Pair<String, Integer> parameter : parameters)
			new Dynamic_Parameter(parameter.a, shellInstance, new Expression_ConstantInt(parameter.b), false, null);
		for (Pair<String, Expression> connection : shellConnections)
			new Dynamic_Connection(connection.a, shellInstance, connection.b);

		if (known == null) {
			parent.shells.put(signature, shell.getName());
			Resource resource = create(shell.getName());
			if (resource != null) write((Dynamic_Module) shell.getDynamic(), resource);
		}
		Resource resource = create(name);
		if (resource != null) write((Dynamic_Module) wrapper.getDynamic(), resource);
		parent.addChild(TransformHierarchical.path(root, true), name, open, externals);
	}

	/**
	 * The name of the unit's declaration, where its instance was copied from; the instance's own
	 * name when there is none.
	 */
	private static String declaration(syritec.rdl.Dynamic.Node root) {
		Indirect.Node original = root.getDynamic().getIndirectNode();
		Static.Node declaration = (original == null) ? null : original.getRoot().getIndirect().getStaticNode();
		String retVal = ((declaration == null) || (declaration.getName() == null)) ? root.getName() : declaration.getName();
		return retVal.replaceAll("[^A-Za-z0-9_]", "_");
	}

	private static String signature(Dynamic.Branch module) {
		StringBuilder retVal = new StringBuilder();
		for (Map.Entry<String, Dynamic.Node> entry : module) {
			Dynamic dynamic = entry.getValue().getDynamic();
			retVal.append(entry.getKey()).append(' ').append((dynamic instanceof Dynamic_Wire) ? ((Dynamic_Wire) dynamic).getType() + " " + ((Dynamic_Wire) dynamic).getWidth().b : dynamic.getClass().getSimpleName()).append(';');
		}
		return retVal.toString();
	}

	/**
	 * A port of the shell, connected to the wrapper's wire of the same name.
	 */
	private void shellPort(String name, Type type, Expression width) {
		new Dynamic_Wire(name, shell, type, width, null);
		shellConnections.add(new Pair<String, Expression>(name, new Expression_NamedReference(name)));
	}

	/**
	 * Visits the ports below branch: each message is a port of its own, the members of other ports
	 * are named after them.
	 */
	private void ports(syritec.rdl.Dynamic.Branch branch, String prefix, String wrapperName, List<Expression> readies) {
		for (Map.Entry<String, syritec.rdl.Dynamic.Node> entry : branch) {
			syritec.rdl.Dynamic dynamic = entry.getValue().getDynamic();
			// Parameters and parameter connections are messages with no port actual.
			if (entry.getKey().startsWith("!") || entry.getKey().startsWith("$") || !(dynamic instanceof Port) || (dynamic instanceof Parameter)
					|| (((Port) dynamic).getPortActual() == null)) continue;
			String name = (prefix + entry.getKey()).replaceAll("[^A-Za-z0-9_]", "_");
			if (dynamic instanceof Message) port((Message) dynamic, name, wrapperName, readies);
			else if (entry.getValue() instanceof syritec.rdl.Dynamic.Branch) ports((syritec.rdl.Dynamic.Branch) entry.getValue(), name + "_", wrapperName, readies);
		}
	}

	/**
	 * The port module of a message port: the link generator's end of the channel, the message
	 * marshalled into it (output) or out of it (input). Without a channel (an optional port left
	 * unconnected) the shell only gets its signals, nothing coming in.
	 */
	private void port(Message message, String name, String wrapperName, List<Expression> readies) {
		End2EndChannel end2End = message.getPortActual().getEnd2EndChannel();
		Channel channel = plugins.getChannel(end2End);
		boolean output = message.getPortActual().isOutput();
		String suffix = null;
		portModule = null;
		if (channel != null) {
			// Both ends name the channel's wires after its source port, so they meet by name.
			suffix = TransformHierarchical.path(end2End.getSource().getDynamicNode());
			portModule = (Dynamic.Branch) new Dynamic_Module(wrapperName + "__" + name, wrapper).getDynamicNode();
			portInstance = (Dynamic.Branch) new Dynamic_Instance("port_" + name, wrapper, portModule.getName()).getDynamicNode();
			for (String standard : new String[] { "__Clock", "__Reset", "__Done" }) {
				TransformHierarchical.wire(portModule, standard, Type.Input, 1, null);
				new Dynamic_Connection(standard, portInstance, new Expression_NamedReference(standard));
			}
			TransformHierarchical.wire(portModule, "__Ready", Type.Output, 1, null);
			readies.add(TransformHierarchical.wire(wrapper, "__Ready_" + name, Type.Wire, 1, null));
			new Dynamic_Connection("__Ready", portInstance, new Expression_NamedReference("__Ready_" + name));
			for (Pair<Dynamic_Wire, Boolean> pair : channel.getWires(output ? Type.Output : Type.Input, "Channel")) {
				String wireName = pair.a.getDynamicNode().getName() + suffix;
				pair.a.copy(wireName, portModule);
				open.put(wireName, (Dynamic_Wire) pair.a.copy(wireName, wrapper));
				new Dynamic_Connection(wireName, portInstance, new Expression_NamedReference(wireName));
			}
		}
		Marshal marshal = marshal(name, message, output ? Type.Output : Type.Input);
		Expression strobe = signal(name + (output ? "_write" : "_read"), Type.Output, 1);
		Expression portReady = signal(name + "_ready", Type.Input, 1);
		if (portModule == null) return;

		int maxWidth = message.getMessageActual().getMaxDataWidth() + message.getMessageActual().getMaxTagWidth();
		int widthWidth = Helpers.bitwidth(maxWidth);
		List<Dynamic> list = new Vector<Dynamic>();
		if (output) {
			marshal.generate(list, null);
			Expression data = marshal.generateMarshal(false, new Expression_ConstantInt(channel.getAddedWidth()), new Expression_ConstantInt(widthWidth), list, null);
			for (Dynamic dynamic : list) dynamic.getDynamicNode().setParent(portModule);
			channel.generateOutputPort(portModule, suffix, data, marshal.getActualWidth(), widthWidth, maxWidth, strobe, portReady);
		}
		else {
			Expression data = channel.generateInputPort(portModule, suffix, strobe, portReady);
			if (data != null) {
				marshal.generate(list, null);
				marshal.generateUnmarshal(false, data, list, null);
			}
			for (Dynamic dynamic : list) dynamic.getDynamicNode().setParent(portModule);
		}
	}

	/**
	 * The signals of a message between shell and port module, and its marshal over them: a union
	 * has its tag and a marshal per member (each member's tag a local parameter __TAG_member),
	 * anything else its bits.
	 */
	private Marshal marshal(String name, Message message, Type shellType) {
		if (!(message instanceof Message_Union))
			return new Bits(name, message.getMessageActual().getMaxDataWidth() + message.getMessageActual().getMaxTagWidth(), signal(name, shellType, message.getMessageActual().getMaxDataWidth() + message.getMessageActual().getMaxTagWidth()));
		Message_Union union = (Message_Union) message;
		Union retVal = new Union(name, union);
		int tagWidth = Helpers.bitwidth(union.getMaxTag());
		retVal.setTags(signal(name + "_tag", shellType, tagWidth), new Expression_ConstantInt(tagWidth), tagWidth);
		for (Map.Entry<String, Message.Node> entry : (Message.Branch) union.getMessageNode()) {
			Message member = entry.getValue().getMessage();
			if ((member instanceof Parameter) || (member.getMessageActual() == null)) continue;
			if (portModule != null) new Dynamic_Parameter("__TAG_" + entry.getKey(), portModule, new Expression_ConstantInt(union.getTag(entry.getKey()), 10, tagWidth), true, "Marshal Group");
			retVal.put(entry.getKey(), marshal(name + "_" + entry.getKey(), member, shellType));
		}
		return retVal;
	}

	/**
	 * A signal between shell and port module: a port of the shell, a wire of the wrapper and the
	 * opposite port of the port module, whose reference it gives. Without a port module nothing
	 * drives a signal into the shell.
	 */
	private Expression signal(String name, Type shellType, int width) {
		if (width < 1) return null;
		new Dynamic_Wire(name, shell, shellType, new Expression_ConstantInt(width), null);
		shellConnections.add(new Pair<String, Expression>(name, new Expression_NamedReference(name)));
		Expression inside = TransformHierarchical.wire(wrapper, name, Type.Wire, width, "Shell");
		if (portModule == null) {
			if (shellType == Type.Input) new Dynamic_Logic(null, wrapper, inside, new Expression_ConstantInt(0));
			return null;
		}
		new Dynamic_Connection(name, portInstance, new Expression_NamedReference(name));
		return TransformHierarchical.wire(portModule, name, shellType.opposite(), width, null);
	}
}
