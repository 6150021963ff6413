/*
 * Runs the "map" command end to end. One test launches a separate JVM on the bundled example. The
 * others load the packaged rdlc.xml plus a small XML that registers the Recorder plugin, set the
 * command's arguments, and invoke it in-process on RDL text of their own. Results are judged by
 * the Verilog written (compiled as a set), the order in which Recorder was resolved, or the keys
 * of logged messages. messages gathers everything logged during a test, across every map call the
 * test makes, while Recorder.resolved is cleared at each invocation.
 */
package syritec.hw.verilog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.Main;
import syritec.config.Command;
import syritec.config.FullConfig;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.error.Message;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.plugins.Verilog;
import syritec.io.file.Directory;
import syritec.io.file.File;
import syritec.io.jar.ClassResource;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;

/**
 * The map command: run as a user runs it on the example, and on designs of the tests' own through
 * the bundled configuration, its Verilog compiled by iverilog where that is installed.
 */
class TransformMapTest {
	/**
	 * A fresh directory per test, holding the design, extra.xml and the out directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Messages are never cleared within a test, so counts made after several map calls add up all
	 * of them.
	 */
	private final LogHandler messages = new LogHandler();

	/**
	 * A plugin that notes the name of each external it is resolved for.
	 */
	public static class Recorder extends AbstractPlugin {
		/**
		 * Plugin instances are made by the configuration from the class name and the test keeps no
		 * reference to them, so the names go into a static list.
		 */
		static final List<String> resolved = new Vector<String>();

		@Override
		public boolean resolveComplete(Dynamic_External _dynamic, Parameter_Value[] arguments, Handler handler, ResolveTable resolveTable, Location location) {
			// The node's name is the name given in the design, for example "M1", and returning
			// true lets the resolution succeed.
			resolved.add(_dynamic.getDynamicNode().getName());
			return true;
		}
	}

	/**
	 * Maps the design text's map M with the bundled configuration (plus the Recorder plugin) into
	 * dir/out; whether the command succeeded.
	 */
	private boolean map(String design, String dynamic, boolean plugins) throws Exception {
		Files.writeString(dir.resolve("design.rdl"), design);
		// The host element attaches Recorder to the TransformMap host, so designs can name it as
		// plugin "Recorder".
		Files.writeString(dir.resolve("extra.xml"),
				"<rdlc><host name=\"syritec.hw.verilog.TransformMap\"><plugin name=\"Recorder\" class=\"syritec.hw.verilog.TransformMapTest$Recorder\"/></host></rdlc>");
		Logger logger = new Logger();
		logger.addHandler(messages);
		FullConfig config = new FullConfig("test", "1");
		// Every load and the check must succeed, and on failure the logged messages are shown.
		assertTrue(config.load(new ClassResource("rdlc.xml", new syritec.io.jar.Package(Main.class.getPackage())), logger), texts());
		assertTrue(config.load(new File("extra.xml", new Directory(dir.toFile())), logger), texts());
		assertTrue(config.check(logger), texts());
		Command command = config.getCommand("map");
		Location here = new StringLocation("test");
		command.getArgument("inputfile").setValue(dir.resolve("design.rdl").toString(), here, logger);
		command.getArgument("dynamic").setValue(dynamic, here, logger);
		command.getArgument("outputdir").setValue(dir.resolve("out").toString(), here, logger);
		command.getArgument("plugins").setValue(Boolean.toString(plugins), here, logger);
		// The list is cleared after configuration and just before invoking, so it holds only this
		// run's resolutions.
		Recorder.resolved.clear();
		return command.invoke(config, logger, here, false);
	}

	private String texts() {
		return messages.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	/**
	 * A message matches when its text equals a message of the given key built with the same
	 * location and arguments. Messages whose arguments do not fit that key throw while formatting
	 * and are skipped.
	 */
	private boolean logged(String key) {
		for (Message message : messages) {
			try {
				if (message.toString().equals(new DefaultMessage(message.getLocation(), new UnresolvedMessageClass(key), message.getArguments()).toString())) return true;
			} catch (RuntimeException e) {
				// another class, wanting other arguments
			}
		}
		return false;
	}

	/** The files written, compiled by iverilog; their text. */
	private String compiled(Path out) throws Exception {
		// Sorting fixes the order of the files both for compilation and in the joined text.
		List<Path> files = Files.list(out).sorted().collect(Collectors.toList());
		Verilog.run(dir, files);
		return Verilog.text(files);
	}

	@Test
	void mapCommandWritesTheExampleAsVerilog() throws Exception {
		// A separate JVM with the same class path, run in dir, so "outputdir=out" lands in
		// dir/out; the example's path resolves against the test's own working directory.
		List<String> command = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "syritec.Main", "map", "inputfile=" + Paths.get("examples/map.rdl").toAbsolutePath(),
				"dynamic=SystemOnBoard", "outputdir=out");
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);

		String text = compiled(dir.resolve("out"));
		// Each unit of the example, and the board wrapper, must have its own file.
		for (String file : List.of("SystemOnBoard", "system", "system_producer", "system_consumer", "Producer", "Consumer", "ProducerCounter"))
			assertTrue(Files.exists(dir.resolve("out/" + file + ".v")), file + "\n" + text);
		assertTrue(text.contains("ProducerCounter #(.step(step)) implementation ("), text);
		assertTrue(text.contains("Producer #(.step(3)) shell ("), text);
		assertTrue(text.contains("output [3:0] __ADDRESS_mem;"), text);
		assertTrue(text.contains("output [3:0] Leds;"), text);
	}

	/**
	 * A channel's wires meet in the module of the unit holding both ends and pass the units
	 * between as ports; a union is marshalled by its tag; instances of a declaration share its
	 * shell while their ports are alike; an unconnected optional port gets nothing.
	 */
	@Test
	void channelsRunThroughTheUnitsBetweenTheirEnds() throws Exception {
		// Either is a union of 8 and 16 bits. Inner holds two Counters of different widths and a
		// Joiner, and Top holds two Inners whose outputs leave through Inner's port to two Sinks.
		assertTrue(map("message munion { bit<8> small; bit<16> big; } Either;\n"
				+ "unit <$w = 8> { output bit<$w> out; } Counter;\n"
				+ "unit { input bit<8> narrow; input bit<16> wide; output Either out; optional input Either spare; } Joiner;\n"
				+ "unit { input Either in; } Sink;\n"
				+ "unit { output Either out; instance Counter a; instance Counter<16> b; instance Joiner j;\n"
				+ "  channel a.out -> j.narrow an; channel b.out -> j.wide bw; channel j.out -> out jo; } Inner;\n"
				+ "unit { instance Inner[2] inner; instance Sink[2] sink; channel inner[0].out -> sink[0].in s0; channel inner[1].out -> sink[1].in s1; } Top;\n"
				+ "platform { plugin \"verilog\" language; plugin \"BufWireLink\" DefaultLink; } Board;\n"
				+ "map { instance Top top; instance Board board; } M;\n", "M", true), texts());

		String text = compiled(dir.resolve("out"));
		assertTrue(text.contains("module top_inner__0_(\n\t__Clock,\n\t__Reset,\n\t__BUFWIRELINK_DATA_top_inner__0__j_out,"), text);
		// 17 bits: the widest member's 16 plus one tag bit.
		assertTrue(text.contains("\twire [16:0] __BUFWIRELINK_DATA_top_inner__0__j_out;"), text);
		assertTrue(text.contains("top_inner__0_ inner__0_ ("), text);
		assertTrue(text.contains("__TAG_big: __MUX_out = {out_big, __WIDTHWIRE_big};"), text);
		// The tag occupies bit 0, so the 8-bit member is taken from bits 8 down to 1.
		assertTrue(text.contains("assign in_small = in[((8 + 1) - 1):1];"), text);
		// spare is optional and unconnected, so its ready signal is tied to 0.
		assertTrue(text.contains("assign spare_ready = 0;"), text);
		assertTrue(Files.exists(dir.resolve("out/Counter.v")));
		assertTrue(Files.exists(dir.resolve("out/Counter_top_inner__0__b.v")));
		// Exactly two Counter files: the default 8-bit shell, shared by every a, and a separate
		// one for b, whose width of 16 changes its port. inner[1]'s Counters reuse these rather
		// than adding more.
		assertEquals(2, Files.list(dir.resolve("out")).filter(file -> file.getFileName().toString().startsWith("Counter")).count(), text);
	}

	@Test
	void pluginsLoadMapFirstThenPlatformAndOnlyWhenAsked() throws Exception {
		String design = "unit { plugin \"External\" (\"Output\", 2) Pins; plugin \"Recorder\" Unit; } Leaf;\n"
				+ "platform { plugin \"verilog\" language; plugin \"Recorder\" P1; plugin \"Recorder\" P2; } Board;\n"
				+ "map { instance Leaf top; instance Board board; plugin \"Recorder\" M1; plugin \"Recorder\" M2; } M;\n";

		assertTrue(map(design, "M", true), texts());
		// Map plugins resolve first, then platform ones, then the unit's, each group in reverse of
		// declaration. The External pin is not a Recorder, so it is absent.
		assertEquals(List.of("M2", "M1", "P2", "P1", "Unit"), Recorder.resolved);
		// The External's arguments make an output of width 2, hence "[1:0]".
		assertTrue(Files.readString(dir.resolve("out/M.v")).contains("output [1:0] Pins;"));

		// The same design without plugins writes over out/M.v, and neither the Recorders nor the
		// pin take effect.
		assertTrue(map(design, "M", false), texts());
		assertEquals(List.of(), Recorder.resolved);
		assertFalse(Files.readString(dir.resolve("out/M.v")).contains("Pins"));
	}

	/** A pin inverted by its arguments is connected inverted; a pin given no width gets no wire. */
	@Test
	void pinsAtTheTopFollowTheirArguments() throws Exception {
		// Button's arguments ask for an input of width 1 that is inverted; Unsized gives only a
		// direction.
		assertTrue(map("unit { plugin \"External\" (\"Input\", 1, \"invert\", true) Button; plugin \"External\" (\"Input\") Unsized; } Leaf;\n"
				+ "platform { plugin \"verilog\" language; } Board;\n"
				+ "map { instance Leaf top; instance Board board; } M;\n", "M", true), texts());

		String text = compiled(dir.resolve("out"));
		assertTrue(text.contains(".Button(~Button)"), text);
		assertFalse(text.contains("Unsized"), text);
	}

	@Test
	void whatCannotBeMappedIsReported() throws Exception {
		// Four failure paths: V's platform names "vhdl", N's names a link plugin that does not
		// exist, B's platform has no language, and Leaf is a unit rather than a map.
		String design = "unit {} Leaf;\n"
				+ "platform { plugin \"vhdl\" language; } Vhdl;\n"
				+ "platform { plugin \"verilog\" language; plugin \"Nope\" DefaultLink; } Nope;\n"
				+ "platform {} Bare;\n"
				+ "map { instance Leaf top; instance Vhdl board; } V;\n"
				+ "map { instance Leaf top; instance Nope board; } N;\n"
				+ "map { instance Leaf top; instance Bare board; } B;\n";

		assertFalse(map(design, "V", true));
		assertFalse(map(design, "N", true));
		assertTrue(logged("PluginNotFound"), texts());
		// messages has kept both the V and N runs, so the count covers both missing plugins.
		assertEquals(2, messages.stream().filter(message -> message.toString().contains("There is no plugin")).count(), texts());
		assertFalse(map(design, "B", true));
		assertTrue(logged("HWMapNoLanguage"), texts());
		assertFalse(map(design, "Leaf", true));
		assertTrue(logged("HWMapNotMap"), texts());
	}
}
