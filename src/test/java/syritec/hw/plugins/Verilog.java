package syritec.hw.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Module;
import syritec.hw.verilog.Output;
import syritec.io.ResourceName;
import syritec.io.file.Directory;
import syritec.tree.DFS;

/**
 * Writes hardware modules through the Verilog writer and runs them with iverilog, for the plugin
 * tests.
 */
public final class Verilog {
	private Verilog() {
	}

	/** Writes each module to its own file in dir, as the map drives the writer; the files. */
	public static List<Path> write(Path dir, Dynamic_Module... modules) {
		Directory root = new Directory(dir.toFile());
		List<Path> files = new Vector<>();
		for (Dynamic_Module module : modules) {
			String name = module.getDynamicNode().getName() + ".v";
			new DFS.Default<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node>(module.getDynamicNode(), Dynamic.Branch.class, Dynamic.Node.class, false)
					.Traverse(new Output(root.create(new ResourceName(null, name), false, null)));
			files.add(dir.resolve(name));
		}
		return files;
	}

	/**
	 * Compiles the files with iverilog and, when one holds a bench, runs it; what the bench prints,
	 * or null when iverilog is not installed.
	 */
	public static String run(Path dir, List<Path> files) throws Exception {
		List<String> command = new Vector<>(List.of("iverilog", "-o", dir.resolve("sim").toString()));
		for (Path file : files) command.add(file.toString());
		String compiled;
		try {
			compiled = output(new ProcessBuilder(command));
		} catch (IOException e) {
			return null;
		}
		return compiled + output(new ProcessBuilder("vvp", "-n", dir.resolve("sim").toString()));
	}

	private static String output(ProcessBuilder builder) throws Exception {
		Process process = builder.redirectErrorStream(true).start();
		String text = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), text);
		return text;
	}

	/** All the files' text, for failure messages. */
	public static String text(List<Path> files) throws IOException {
		String text = "";
		for (Path file : files) text += Files.readString(file);
		return text;
	}
}
