/*
 * Builds small designs straight through model constructors, in a fresh namespace for each test
 * instance, then pushes them through three chained transforms. In run, a DFS over the static tree
 * feeds TransformSelectRootDynamic. It passes the chosen dynamic to TransformResolveDynamic, whose
 * output TransformDynamicRDL2XML writes into an XML accumulator. The constructor declares Byte,
 * Leaf and Top; tests add instances to Top and connect them with channel before calling run. All
 * stages log into one LogHandler, and logged tells which message class produced an entry.
 */
package syritec.rdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.error.Message;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.DFS;
import syritec.util.Pair;
import syritec.xml.Attribute;
import syritec.xml.Element;

/**
 * Designs built through the model's constructors, as the reader builds them, then selected,
 * resolved and turned into XML by the three transforms.
 */
class ResolveDynamicTest {
	/**
	 * Shared by every run in one instance. A test that needs a clean log and design therefore
	 * builds a second ResolveDynamicTest, as the port-source test does.
	 */
	private final LogHandler messages = new LogHandler();
	private final Static_Namespace root = new Static_Namespace(null, null, null, null);
	private final Static.Branch namespace = (Static.Branch) root.getStaticNode();
	/**
	 * Constructing with the namespace as parent adds the unit to it, so lookups of Leaf and Top
	 * find them.
	 */
	private final Dynamic_Unit leaf = new Dynamic_Unit("Leaf", namespace, null);
	private final Dynamic_Unit top = new Dynamic_Unit("Top", namespace, null);
	/** Each element after the first of its parent, as the XML walk reports it: "previous next". */
	private final List<String> siblings = new Vector<String>();

	/**
	 * message bit<8> Byte; unit { $w = 8; input Byte in; output bit<$w> out; } Leaf; unit {} Top;
	 * with Leaf instances in Top named by the test.
	 */
	ResolveDynamicTest() {
		new Message_Simple("Byte", namespace, false, false, new Parameter_Value(null, new Value(8), false, null), null, null);
		leaf.addParameterList(List.of(new Parameter_Value("$w", new Value(8), true, null)));
		// in and out differ in their third flag, which the direction checks below treat as input
		// against output. out's width is the formal $w, so it follows each instance's value.
		new Message_Indirect("in", (Dynamic.Branch) leaf.getDynamicNode(), false, false, false, name("Byte"), null, null);
		new Message_Simple("out", (Dynamic.Branch) leaf.getDynamicNode(), false, true, false, new Parameter_Indirect("$w"), null, null);
	}

	/**
	 * Wraps a StaticIdentifier looked up from the namespace, the form indirect parts use to name
	 * their declaration.
	 */
	private Parameter name(String declaration) {
		return new Parameter_Value(null, new Value(new StaticIdentifier(namespace, declaration, null)), false, null);
	}

	private void instances(String... names) {
		instances(leaf, names);
	}

	/**
	 * Each call adds one declaration list: the unit, followed by a name and a null location for
	 * each instance. Top gets a child for each name at once, as fetching a right after shows.
	 */
	private void instances(Dynamic_Unit unit, String... names) {
		List<Object> declaration = new Vector<Object>();
		declaration.add(unit);
		for (String name : names) declaration.add(new Pair<String, Location>(name, null));
		top.addDeclarationList(List.of(declaration));
	}

	private void channel(String name, String source, String destination) {
		new Dynamic_Channel(name, (Dynamic.Branch) top.getDynamicNode(), new DynamicIdentifier(null, source, null), new DynamicIdentifier(null, destination, null), null, null);
	}

	/**
	 * Selects the dynamic named, resolves it and turns it into XML; the XML root, or null when
	 * resolution failed.
	 */
	private Element run(String dynamic, boolean connections) {
		Logger logger = new Logger();
		logger.addHandler(messages);
		// Besides accumulating the tree, records each element together with the node before it.
		// That node may be a non-element, such as the one named name ahead of a parent's first
		// element.
		DFS.Accumulator<String, syritec.xml.Node, Element, Attribute> xml = new DFS.Accumulator<String, syritec.xml.Node, Element, Attribute>(syritec.xml.Node.class) {
			@Override
			public DFS.NextAction InterVisit(syritec.xml.Node prevChild, Element branch, syritec.xml.Node nextChild) {
				if (nextChild instanceof Element) siblings.add((prevChild == null ? null : prevChild.getName()) + " " + nextChild.getName());
				return super.InterVisit(prevChild, branch, nextChild);
			}
		};
		// Stages are wired back to front, each start taking the stage it feeds: the XML writer
		// first, then resolve, then select. Options map a name to a location and value pair.
		TransformDynamicRDL2XML toXML = new TransformDynamicRDL2XML();
		toXML.Traverse(xml);
		TransformResolveDynamic resolve = new TransformResolveDynamic();
		// Setting connections to true turns on the checks for undriven ports.
		assertTrue(resolve.start(null, Map.of("connections", new Pair<Location, Object>(null, connections)), logger, false, null, toXML));
		TransformSelectRootDynamic select = new TransformSelectRootDynamic();
		assertTrue(select.start(null, Map.of("dynamic", new Pair<Location, Object>(null, dynamic)), logger, false, null, resolve));
		new DFS.Default<String, Static.Node, Static.Branch, Static.Node>(root.getStaticNode(), Static.Branch.class, Static.Node.class, false).Traverse(select);
		return (Element) xml.getRootNode();
	}

	private String texts() {
		return messages.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	/**
	 * Whether a message of the named class was logged: its text is the one that class gives it.
	 */
	private boolean logged(String key) {
		for (Message message : messages) {
			try {
				// Rebuilds a message of class key from the logged message's own location and
				// arguments; equal text means that class logged it.
				if (message.toString().equals(new DefaultMessage(message.getLocation(), new UnresolvedMessageClass(key), message.getArguments()).toString())) return true;
			} catch (RuntimeException e) {
				// another class, wanting other arguments
			}
		}
		return false;
	}

	@Test
	void connectedDesignResolvesIntoXml() {
		instances("a", "b");
		Dynamic_Unit a = (Dynamic_Unit) ((Dynamic.Branch) top.getDynamicNode()).get("a").getDynamic();
		// Only instance a gets $w = 16; b keeps the default 8, as the out widths checked below
		// show.
		a.addParameterConnections(List.of(new Pair<String, Parameter>("$w", new Parameter_Value(null, new Value(16), false, null))));
		channel("c1", "a.out", "b.in");
		// The second channel closes a ring, so every input is driven, which a run with connections
		// set to true requires.
		channel("c2", "b.out", "a.in");

		Element unit = run("Top", true);

		assertNotNull(unit, texts());
		assertEquals("", texts());
		assertEquals("unit", unit.getType());
		Element in = (Element) ((Element) unit.get("unit[a]")).get("bit[in]");
		assertEquals("input", in.extractAttribute("direction"));
		assertEquals("8", in.extractAttribute("width"));
		assertEquals("16", ((Element) ((Element) unit.get("unit[a]")).get("bit[out]")).extractAttribute("width"));
		assertEquals("8", ((Element) ((Element) unit.get("unit[b]")).get("bit[out]")).extractAttribute("width"));
		assertNotNull(unit.get("channel[c1]"));
		// Order follows declaration: a's ports, then b after a, then the channels in the order
		// made. A parent's first element follows a node named name.
		assertEquals(List.of("name unit[a]", "name bit[in]", "bit[in] bit[out]", "unit[a] unit[b]", "name bit[in]", "bit[in] bit[out]", "unit[b] channel[c1]",
				"channel[c1] channel[c2]"), siblings);
		Port out = (Port) ((Dynamic.Branch) a.getDynamicNode()).get("out").getDynamic();
		assertTrue(out.getPortActual().isConnected());
		// The end-to-end channel from a.out arrives at a port whose unit is b.
		assertEquals("b", out.getPortActual().getEnd2EndChannel().getDestination().getPortActual().getUnit().getDynamicNode().getName());
	}

	@Test
	void unresolvedIdentifiersAreReported() {
		instances("a");
		// a.nope names no port of a, so this end of the channel cannot exist.
		channel("c", "a.out", "a.nope");

		assertNull(run("Top", false));
		assertTrue(logged("UnresolvedTriggerExists"), texts());

		assertNull(run("Nope", false));
		assertTrue(logged("UnresolvedIdentifier"), texts());
	}

	@Test
	void portWithNoSourceIsReportedOnlyWhenMapping() {
		instances("a");
		assertNotNull(run("Top", false), texts());

		// With connections set to true, a.in, which nothing drives, fails. A fresh instance keeps
		// out the first run's design and log.
		ResolveDynamicTest mapped = new ResolveDynamicTest();
		mapped.instances("a");
		assertNull(mapped.run("Top", true));
		assertTrue(mapped.logged("PortNoSource"), mapped.texts());
	}

	@Test
	void secondChannelIntoOnePortIsTooMany() {
		instances("a", "b", "d");
		channel("c1", "a.out", "b.in");
		channel("c2", "d.out", "b.in");

		assertNull(run("Top", false));
		assertTrue(logged("PortTooManyConn"), texts());
	}

	@Test
	void channelFromAnInputIsADirectionMismatch() {
		instances("a", "b");
		// a.in as a source fails on direction, and it is not also counted as a second connection
		// into b.in.
		channel("c", "a.in", "b.in");

		assertNull(run("Top", false));
		assertTrue(logged("PortDirFail"), texts());
		assertFalse(logged("PortTooManyConn"), texts());
	}

	@Test
	void formalThatNothingSetsIsReported() {
		Dynamic_Unit unset = new Dynamic_Unit("Unset", namespace, null);
		// $n has no value and no instance gives it one, so its use as out's width cannot complete.
		unset.addParameterList(List.of(new Parameter_Value("$n", null, false, null)));
		new Message_Simple("out", (Dynamic.Branch) unset.getDynamicNode(), false, true, false, new Parameter_Indirect("$n"), null, null);
		instances(unset, "u");

		assertNull(run("Top", false));
		assertTrue(logged("UnresolvedTriggerComplete"), texts());
		// The trailing space makes the path match whole, not as the prefix of a longer name.
		assertTrue(texts().contains("Top.u.$n "), texts());
	}

	@Test
	void membersOfNestedPortsJoinEndToEnd() {
		Port_Struct inner = new Port_Struct("Inner", namespace, false, false, null, null);
		new Port_Indirect("d", (Port.Branch) inner.getPortNode(), false, true, false, name("Byte"), null, null);
		Port_Struct outer = new Port_Struct("Outer", namespace, false, false, null, null);
		new Port_Indirect("inner", (Port.Branch) outer.getPortNode(), false, true, false, name("Inner"), null, null);
		Dynamic_Unit node = new Dynamic_Unit("Node", namespace, null);
		new Port_Indirect("o", (Dynamic.Branch) node.getDynamicNode(), false, true, false, name("Outer"), null, null);
		new Port_Indirect("i", (Dynamic.Branch) node.getDynamicNode(), false, false, false, name("Outer"), null, null);
		instances(node, "a", "b");
		// One channel between struct ports joins matching members at every depth: d inside
		// a.o.inner reaches d inside b.i.inner.
		channel("c", "a.o", "b.i");

		assertNotNull(run("Top", false), texts());
		Port d = (Port) new DynamicIdentifier(top.getDynamicNode(), "a.o.inner.d", null).get().getDynamic();
		assertEquals("Top.b.i.inner.d", d.getPortActual().getEnd2EndChannel().getDestination().getDynamicNode().getLocation().toString());
	}

	@Test
	void placeholderTakesTheDeclarationGivenLater() {
		Static_Placeholder later = new Static_Placeholder("Later", namespace, null);
		new Static_Placeholder("Never", namespace, null);
		Dynamic_Unit unit = new Dynamic_Unit("Later", (Static.Branch) null, null);
		// Later gets a unit with no parent of its own, and Never gets nothing. bind then puts
		// Later's unit into the namespace and reports Never as unresolved.
		later.setStatic(unit);

		root.bind(messages);

		assertSame(unit, namespace.get("Later").getStatic());
		assertTrue(logged("UnresolvedIdentifier"), texts());
	}

	@Test
	void proxiesMovedToAnotherParentLeaveTheOldOne() {
		Dynamic.Branch from = (Dynamic.Branch) leaf.getDynamicNode();
		Dynamic.Branch to = (Dynamic.Branch) top.getDynamicNode();
		new Port_Indirect("p", from, false, true, false, name("Byte"), null, null);
		new Terminal_Struct("t", from, null, null);
		Dynamic.Node out = from.get("out");

		// setParent with another branch moves a part, and null detaches it; a message, a
		// parameter, a port and a terminal are each tried.
		out.setParent(to);
		from.get("$w").setParent(null);
		from.get("p").setParent(to);
		from.get("t").setParent(null);

		assertEquals("[in]", from.keySet().toString());
		assertSame(to, out.getParent());
		assertSame(out, to.get("out"));
		assertNotNull(to.get("p"));
	}

	@Test
	void portsOfAUnitAndTerminalsOfAPlatformAreRoots() {
		Dynamic_Platform board = new Dynamic_Platform("Board", namespace, null);
		Terminal_Struct serial = new Terminal_Struct("s", (Dynamic.Branch) board.getDynamicNode(), null, null);
		Port out = (Port) ((Dynamic.Branch) leaf.getDynamicNode()).get("out").getDynamic();

		assertTrue(((AbstractPort.DefaultActual) out.getPortActual()).isRootPort());
		assertTrue(((AbstractTerminal.DefaultActual) serial.getTerminalActual()).isRootTerminal());
	}
}
