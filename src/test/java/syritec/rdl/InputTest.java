/*
 * Exercises the design reader two ways. run starts syritec.Main in a child JVM on this JVM's
 * classpath, in the temporary directory, and checks its exit status and merged output. read writes
 * text to design.rdl and parses it with Input, logging into the shared LogHandler. declaration,
 * part and integer then look up, in turn, a top-level name, a dynamic path inside it and an
 * integer parameter at that path. texts joins the logged messages for comparisons and failure
 * messages.
 */
package syritec.rdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.LogHandler;
import syritec.io.file.Directory;
import syritec.io.file.File;

/**
 * The design reader: the check and design-to-XML commands run as a user runs them, then the rules
 * of the reader on small designs.
 */
class InputTest {
	/**
	 * Made absolute when the class loads, because run starts the child in the temporary directory,
	 * where a relative path would no longer find the example.
	 */
	private static final Path EXAMPLE = Paths.get("examples", "design.rdl").toAbsolutePath();

	@TempDir
	Path dir;

	private final LogHandler messages = new LogHandler();

	private String run(int status, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "syritec.Main"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is drained before waitFor, since waiting first could stall a child whose pipe
		// buffer fills. Errors are merged into it, so reports appear in the returned text.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(status, process.waitFor(), output);
		return output;
	}

	/**
	 * Each call overwrites design.rdl, so successive reads in one test see only their own text
	 * while their messages accumulate. Text that does not parse yields null here.
	 */
	private Static.Branch read(String text) throws Exception {
		Files.writeString(dir.resolve("design.rdl"), text);
		return (Static.Branch) new Input(new File("design.rdl", new Directory(dir.toFile())), messages).read();
	}

	private String texts() {
		return messages.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	private static Dynamic declaration(Static.Branch root, String name) {
		return (Dynamic) new StaticIdentifier(root, name, null).get().getStatic();
	}

	/**
	 * Paths are dotted, with [i] for array elements and entries such as !width read as parameters;
	 * for example, a.wide.!width gives the width of bit<$w> in instance a.
	 */
	private static Dynamic part(Dynamic dynamic, String path) {
		return new DynamicIdentifier(dynamic.getDynamicNode(), path, null).get().getDynamic();
	}

	private static Integer integer(Dynamic dynamic, String path) {
		return ((Parameter) part(dynamic, path)).getValue().getInteger();
	}

	@Test
	void checkPassesTheExampleAndReportsWhatIsWrongWhereItIs() throws Exception {
		assertTrue(run(0, "check", "inputfile=" + EXAMPLE, "dynamic=RingOnBoard").contains("Command check succeeded."));

		// Renaming the instance type leaves a name nothing declares, and dropping channel ba
		// leaves ring.a.in undriven. Both replacements are literal, so they match only the
		// example's exact text.
		Files.writeString(dir.resolve("bad.rdl"), Files.readString(EXAMPLE).replace("instance Board", "instance Bord").replace("channel b.out -> a.in ba;", ""));
		String output = run(1, "check", "inputfile=bad.rdl", "dynamic=RingOnBoard");

		assertTrue(output.contains("bad.rdl 29:11]: ::Bord cannot be found"), output);
		assertTrue(output.contains("Error at RingOnBoard.ring.a.in: Nothing drives this port."), output);
	}

	@Test
	void rdl2xmlWritesTheResolvedDesign() throws Exception {
		run(0, "rdl2xml", "inputfile=" + EXAMPLE, "dynamic=RingOnBoard", "outputfile=ring.xml");

		String xml = Files.readString(dir.resolve("ring.xml"));
		// The expected text is written with \n and then converted, so it matches output that uses
		// the platform line separator.
		assertTrue(xml.contains("<map name=\"RingOnBoard\">\n\t<unit name=\"ring\">\n\t\t<channel name=\"ab\"/>".replace("\n", System.lineSeparator())), xml);
		assertTrue(xml.contains("<bit name=\"in\" optional=\"false\" direction=\"input\" width=\"8\"/>"), xml);
		assertTrue(xml.contains("<plugin name=\"Impl\" plugin=\"Verilog\" language=\"Verilog\">"), xml);
		assertTrue(xml.contains("<argument value=\"2\" type=\"Integer\"/>"), xml);
		assertTrue(xml.contains("<platform name=\"board\">"), xml);
	}

	@Test
	void everyConstructBuildsItsPartOfTheDesign() throws Exception {
		// One design with each construct once: every message kind, a port inside a namespace, a
		// port union with a defaulted formal, terminals, units with formals and plugins, each
		// instance form, a channel, platforms with a link, and a map.
		Static.Branch root = read(String.join("\n", "message bit<8> Byte; // a comment", "message mstruct { bit<1> last; Byte data; } Flit;",
				"message munion { Byte small; bit<16> big; } Either;", "message Byte[4] Word;",
				"namespace { port pstruct { ::Byte data; contravariant bit<1> ready; } Handshake; } lib;",
				"port <$n = 2> punion { optional Flit f; Byte[$n] b; } Choice;", "terminal tstruct { tstruct {} tx; } Serial;",
				"unit <$w = 8> { input Byte in; output Byte out; output bit<$w> wide; optional input lib::Handshake ctl;",
				"  plugin \"V\" (\"leaf\", $w) for \"Verilog\" Impl; } Leaf;",
				"unit { instance Leaf<16> a; instance Leaf<$w = 4> b; instance Leaf[2] pair; channel a.out -> pair[1].in ab; } Top;",
				"platform { terminal Serial s; } Chip;",
				"platform { instance Chip l; instance Chip r; link \"BufWireLink\" l.s, r.s wire; plugin \"RegisterLink\" DefaultLink; } Board;",
				"map { instance Top top; instance Board board; plugin \"XFlow\" for Board Backend; } M;"));
		assertInstanceOf(Message_Simple.class, declaration(root, "Byte"));
		assertInstanceOf(Message_Struct.class, declaration(root, "Flit"));
		assertInstanceOf(Message_Union.class, declaration(root, "Either"));
		assertInstanceOf(Message_Array.class, declaration(root, "Word"));
		assertInstanceOf(Port_Struct.class, declaration(root, "lib::Handshake"));
		assertInstanceOf(Terminal_Struct.class, declaration(root, "Serial"));
		Dynamic map = declaration(root, "M");

		// Resolving M reaches Top and Board through its instances. Choice is used nowhere in M, so
		// it is resolved separately.
		assertTrue(map.resolve(messages, null, false), texts());
		assertTrue(declaration(root, "Choice").resolve(messages, null, false), texts());

		assertEquals("", texts());
		Dynamic top = part(map, "top");
		// Leaf<16> sets $w by position and Leaf<$w = 4> sets it by name; the default 8 would show
		// through if either were dropped.
		assertEquals(16, integer(top, "a.wide.!width"));
		assertEquals(4, integer(top, "b.wide.!width"));
		assertEquals(2, integer(declaration(root, "Choice"), "b.!bound"));
		// ctl is an input and ready is contravariant, so ready ends up an output. The optional on
		// ctl reaches data, as the next check shows.
		assertTrue(((Port) part(top, "b.ctl.ready")).getPortActual().isOutput());
		assertTrue(((Port) part(top, "b.ctl.data")).getPortActual().isTotalOptional());
		assertEquals("M.top.pair.[1].in", ((Dynamic_Channel) part(top, "ab")).getDestination().getDynamicNode().getLocation().toString());
		Dynamic_External impl = (Dynamic_External) part(top, "a.Impl");
		assertEquals("V", impl.getRoot().b);
		assertEquals(16, impl.getArgument(1).a.getValue().getInteger());
		assertEquals("Verilog", ((Parameter) part(impl, "!filter")).getValue().getLiteral());
		Dynamic_Platform board = (Dynamic_Platform) part(map, "board");
		assertEquals(2, ((Dynamic_Link) part(board, "wire")).getTerminalGroup().size());
		assertEquals("BufWireLink", ((Dynamic_Link) part(board, "wire")).getType().getRoot().b);
		assertTrue(((Dynamic_External) part(map, "Backend")).filterPlatform(board));
	}

	@Test
	void namesMayBeUsedBeforeTheyAreDeclared() throws Exception {
		// Top uses later::Leaf, and Leaf uses Msg, before either is declared; the width 4 at b.in
		// shows both names reached the real message.
		Static.Branch root = read("unit { instance later::Leaf a; instance later::Leaf b; channel a.out -> b.in c; } Top;\n"
				+ "namespace { unit { input Msg in; output Msg out; } Leaf; message bit<4> Msg; } later;");
		Dynamic top = declaration(root, "Top");

		assertTrue(top.resolve(messages, null, false), texts());

		assertEquals("", texts());
		assertEquals(4, integer(top, "b.in.!width"));
	}

	@Test
	void errorsAreReportedAtTheirPlaceInTheFile() throws Exception {
		String file = "[" + dir.resolve("design.rdl") + " ";
		// Columns count from 1. In unit { input bit<8> ; } U; the ; standing where a name belongs
		// is column 21, and a syntax error's range has equal ends.
		assertNull(read("unit { input bit<8> ; } U;"));
		assertNull(read("message bit<8> \"open;"));
		assertNull(read("message #;"));
		read("message Byt[2] B;");
		read("message bit<1> A; message bit<2> A;");
		// Type errors point at the instance statement, column 26 here, rather than at the type
		// name inside it.
		read("message bit<1> M; unit { instance M m; } U;");
		read("unit { instance U u; } U;");
		// Input is called directly because read would write the file again. This error gives the
		// path and no position.
		Files.delete(dir.resolve("design.rdl"));
		new Input(new File("design.rdl", new Directory(dir.toFile())), messages).read();

		assertEquals(String.join("\n", "Error at " + file + "1:21-1:21]: Expected a name, found ';'.",
				"Error at " + file + "1:16-1:16]: Expected a closing \", found the end of the line.",
				"Error at " + file + "1:9-1:9]: Expected a name, number, string or punctuation, found '#'.",
				"Error at " + file + "1:9]: ::Byt cannot be found (looked up from ::).", "Error at " + file + "1:34]: A is declared twice.",
				"Error at " + file + "1:26]: ::M does not name a unit declaration.", "Error at " + file + "1:8]: ::U holds an instance of itself.",
				"Error at " + dir.resolve("design.rdl") + ": The design file cannot be read."), texts());
	}
}
