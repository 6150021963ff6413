/*
 * Exercises the XFlow back end two ways. The map command runs in a child JVM with backends=true
 * under controlled PATH values: a stubs directory, none at all, and a failing script. That checks
 * the files produced and the exit code and message for each case. An XFlow object is also driven
 * directly, to check the manifest of included Verilog files and how runBackEndToolflow keeps a
 * tool's output and exit code.
 */
package syritec.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.io.Resource;
import syritec.io.ResourceName;
import syritec.io.file.Directory;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;

/**
 * The XFlow back end: what it is given to write goes into the real destination and into its
 * manifest, and the tool it runs is judged by its exit code.
 */
class XFlowTest {
	@TempDir
	Path dir;

	/**
	 * The logger sends to log, which is new for each test instance; the last test expects it to
	 * stay empty.
	 */
	private final LogHandler log = new LogHandler();
	private final Logger logger = new Logger();
	{
		logger.addHandler(log);
	}

	/**
	 * Writes through the back end's create, as a writer would. The regex strips any directory and
	 * extension, so "units/leaf.v" becomes "module leaf; endmodule".
	 */
	private static void write(BackEndToolflow backEnd, String name) {
		Resource resource = backEnd.create(new ResourceName(null, name), false, null);
		assertTrue(resource.create());
		PrintStream stream = resource.getOutputStream();
		stream.println("module " + name.replaceAll(".*/|\\..*", "") + "; endmodule");
		stream.close();
	}

	/** Runs the map command with backends=true in a compiler of its own, on the PATH given. */
	private Process map(Path design, Path output, String path) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"syritec.Main", "map", "inputfile=" + design, "dynamic=PairOnBoard", "outputdir=" + output, "backends=true").redirectErrorStream(true);
		// PATH is replaced outright, so which xflow the child finds, if any, is decided by each
		// call.
		builder.environment().put("PATH", path);
		return builder.start();
	}

	@Test
	void mapCommandRunsTheToolOnThePath() throws Exception {
		Path design = dir.resolve("pair.rdl");
		Files.writeString(design, String.join("\n", "message bit<4> Nibble;", "unit { output Nibble out; } Source;", "unit { input Nibble in; } Sink;",
				"unit { instance Source a; instance Sink b; channel a.out -> b.in ab; } Pair;", "platform { plugin \"verilog\" language; } Board;",
				"map { instance Pair pair; instance Board board; plugin \"XFlow\" (\"-p\", \"xc2v\") Backend; } PairOnBoard;", ""));

		// "stubs" resolves against the test's working directory and is searched before the system
		// directories. The outputs appear under the map's name, PairOnBoard.
		Process found = map(design, dir.resolve("found"), Path.of("stubs").toAbsolutePath() + File.pathSeparator + "/usr/bin:/bin");
		String text = new String(found.getInputStream().readAllBytes());
		assertEquals(0, found.waitFor(), text);
		for (String file : List.of("RDLC__XFLOW_PairOnBoard.v", "RDLC__XFLOW_STDOUT_PairOnBoard.txt", "RDLC__XFLOW_STDERR_PairOnBoard.txt", "rdlc__xflow_PairOnBoard.bit"))
			assertTrue(Files.exists(dir.resolve("found/PairOnBoard").resolve(file)), file + "\n" + text);

		// Without the stubs, no xflow is on the path: the command exits with 1 and says so.
		Process missing = map(design, dir.resolve("missing"), "/usr/bin:/bin");
		text = new String(missing.getInputStream().readAllBytes());
		assertEquals(1, missing.waitFor(), text);
		assertTrue(text.contains("The xflow tool cannot be run"), text);

		Path failing = Files.createDirectories(dir.resolve("failing"));
		// The script writes to stderr and exits with 2; the command exits with 1 and reports that
		// code.
		Files.writeString(failing.resolve("xflow"), "#!/bin/sh\necho broken >&2\nexit 2\n");
		assertTrue(failing.resolve("xflow").toFile().setExecutable(true));
		Process failed = map(design, dir.resolve("failed"), failing + File.pathSeparator + "/usr/bin:/bin");
		text = new String(failed.getInputStream().readAllBytes());
		assertEquals(1, failed.waitFor(), text);
		assertTrue(text.contains("The xflow tool failed (exit code 2)"), text);
	}

	@Test
	void manifestIncludesEveryVerilogFileWritten() throws Exception {
		XFlow xflow = new XFlow(null, null, null);
		// start gives the back end dir as its output root, so the files written afterwards land
		// there.
		assertTrue(xflow.start(null, null, logger, false, null, new Directory(dir.toFile())));
		write(xflow, "top.v");
		write(xflow, "units/leaf.v");
		write(xflow, "notes.txt");
		// Whether the tool is on the PATH or not, the manifest is written first.
		xflow.resolveComplete(null, new Parameter_Value[] { new Parameter_Value(null, new Value("xc2v"), false, null) }, logger, null, null);

		Path manifest = dir.resolve("top/RDLC__XFLOW_top.v");
		Set<Path> included = new TreeSet<>();
		Matcher include = Pattern.compile("`include \"(.*)\"").matcher(Files.readString(manifest));
		while (include.find()) included.add(manifest.getParent().resolve(include.group(1)).normalize());
		// notes.txt is written but is not included; only the two .v files are.
		assertEquals(Set.of(dir.resolve("top.v"), dir.resolve("units/leaf.v")), included);
	}

	@Test
	void toolsExitCodeAndTextAreKept() throws Exception {
		XFlow xflow = new XFlow(null, null, null);
		Directory root = new Directory(dir.toFile());
		Resource output = root.create(new ResourceName(null, "out.txt"), false, null);
		Resource error = root.create(new ResourceName(null, "err.txt"), false, null);

		// The tool's exit code 3 is returned, and its stdout and stderr go to the two resources
		// separately.
		assertEquals(3, xflow.runBackEndToolflow(new ProcessBuilder("sh", "-c", "echo said; echo failed >&2; exit 3"), output, error, logger, null, true));
		assertEquals("said\n", Files.readString(dir.resolve("out.txt")));
		assertEquals("failed\n", Files.readString(dir.resolve("err.txt")));
		// A program that cannot be started gives -1. Neither run logs anything, which log's size
		// of 0 confirms.
		assertEquals(-1, xflow.runBackEndToolflow(new ProcessBuilder(dir.resolve("missing").toString()), output, error, logger, null, true));
		assertEquals(0, log.size());
	}
}
