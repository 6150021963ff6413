/*
 * Tests Output, which prints a design tree as text. run starts syritec.Main in a child JVM in the
 * temporary directory and requires exit status 0. write reads a design with Input into a DFS
 * accumulator, resolves the declarations named, walks the tree into Output writing out.rdl, and
 * returns that file without blank or comment lines. The expectations pin the printed form: tab
 * indentation, array bounds after the closing brace, default directions made explicit, and names
 * qualified differently before and after resolution.
 */
package syritec.rdl.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import syritec.rdl.Dynamic;
import syritec.rdl.Input;
import syritec.rdl.Static;
import syritec.tree.DFS;

/**
 * The design-to-text command run as a user runs it, then the rules of the printers on designs read
 * by the design reader.
 */
class OutputTest {
	/**
	 * Absolute because the child runs in the temporary directory.
	 */
	private static final Path EXAMPLE = Paths.get("examples", "design.rdl").toAbsolutePath();

	@TempDir
	Path dir;

	private final LogHandler messages = new LogHandler();

	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "syritec.Main"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/**
	 * Reads design, resolves the declarations named and writes the design back: the written text
	 * without its comment and blank lines.
	 */
	private String write(String design, String... resolved) throws Exception {
		Files.writeString(dir.resolve("in.rdl"), design);
		DFS.Accumulator<String, Static.Node, Static.Branch, Static.Node> root = new DFS.Accumulator<String, Static.Node, Static.Branch, Static.Node>(Static.Node.class);
		// Input serves as the DFS source here, so its tree lands in the accumulator instead of
		// being returned.
		new Input(new File("in.rdl", new Directory(dir.toFile())), messages).Traverse(root);
		for (String name : resolved) {
			assertTrue(((Dynamic) ((Static.Branch) root.getRootNode()).get(name).getStatic()).resolve(messages, null, false));
		}
		new DFS.Default<String, Static.Node, Static.Branch, Static.Node>(root.getRootNode(), Static.Branch.class, Static.Node.class, false)
				.Traverse(new Output(new File("out.rdl", new Directory(dir.toFile()))));
		// Reading, resolving and writing must all log nothing.
		assertTrue(messages.isEmpty(), messages.toString());
		// Dropping blank lines and // lines removes the header, so the expectations cover
		// declarations only.
		return Files.readAllLines(dir.resolve("out.rdl")).stream().filter(line -> !line.isEmpty() && !line.trim().startsWith("//"))
				.collect(Collectors.joining("\n"));
	}

	@Test
	void designCommandWritesTheExampleAsTextItReadsBack() throws Exception {
		run("rdl", "inputfile=" + EXAMPLE, "outputfile=once.rdl", "desc=A ring", "author=Me");
		// The first output is read back and written again; equal files show that the printed text
		// reads back to the same design.
		run("rdl", "inputfile=once.rdl", "outputfile=twice.rdl", "desc=A ring", "author=Me");

		String once = Files.readString(dir.resolve("once.rdl"));
		assertTrue(once.contains("//\tDesc:\t\tA ring\n//\tAuthor:\t\tMe\n"), once);
		assertTrue(once.contains("// Permission is granted to use, copy, modify and distribute this design"), once);
		assertTrue(once.contains("//\tMessage:\tCount\n"), once);
		assertTrue(once.contains("message bit<8> Count;\n"), once);
		assertTrue(once.contains("\tchannel a.out -> b.in ab;\n"), once);
		assertTrue(once.contains("\tinstance ::Counter<$step = 2> b;\n} Ring;\n"), once);
		assertEquals(once, Files.readString(dir.resolve("twice.rdl")));
	}

	@Test
	void arraysPrintOnceThroughTheirFirstElement() throws Exception {
		// Each array prints its element body once, with the bound after the brace, as in } [2] P;
		// member b, given no direction, prints as covariant.
		assertEquals(String.join("\n", "port pstruct {", "\tcovariant bit<1> b;", "} [2] P;", "message mstruct {", "\tbit<1> m;", "} [3] M;",
				"terminal tstruct {", "\ttstruct {", "\t} t;", "} [2] T;"),
				write("port pstruct { bit<1> b; }[2] P; message mstruct { bit<1> m; }[3] M; terminal tstruct { tstruct {} t; }[2] T;", "P", "M", "T"));
	}

	@Test
	void indirectPartsPrintTheirTarget() throws Exception {
		String design = "namespace { message bit<8> B; unit {} U; } n; port pstruct { n::B b; } P; unit { instance n::U u; } T;";

		// Unresolved, the member keeps n::B as written, while the instance prints fully qualified
		// as ::n::U.
		assertEquals(String.join("\n", "namespace {", "\tmessage bit<8> B;", "\tunit {", "\t} U;", "} n;", "port pstruct {", "\tcovariant n::B b;", "} P;",
				"unit {", "\tinstance ::n::U u;", "} T;"), write(design));
		// Once resolved, the copy of the declaration prints where the declaration is.
		assertTrue(write(design, "P").contains("port pstruct {\n\tcovariant ::n::B b;\n} P;"));
	}

	@Test
	void modifiersAndFormals() throws Exception {
		// Formals without a default print as bare names, and the escaped quote in $s prints
		// escaped again. Leaf<4, $w = 2>[2] prints qualified, with a space before [2].
		assertEquals(String.join("\n", "port <$n = 2> pstruct {", "\toptional contravariant bit<$n> r;", "\tcovariant punion {", "\t} u;", "} P;",
				"unit <$w, $s = \"q\\\"x\", $b = true> {", "\toptional input P p;", "\toutput bit<8> o;", "\tplugin \"V\" (\"leaf\", $w) for \"Verilog\" I;",
				"\tinstance ::Leaf<4, $w = 2> [2] ls;", "} U;", "unit <$w> {", "} Leaf;"),
				write("port <$n = 2> pstruct { optional contravariant bit<$n> r; punion {} u; } P;"
						+ "unit <$w, $s = \"q\\\"x\", $b = true> { optional input P p; output bit<8> o; plugin \"V\" (\"leaf\", $w) for \"Verilog\" I;"
						+ " instance Leaf<4, $w = 2>[2] ls; } U; unit <$w> {} Leaf;"));
	}
}
