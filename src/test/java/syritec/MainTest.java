/*
 * Runs the command line entry syritec.Main in a separate java process, with a JUnit temporary
 * directory as its working directory, and checks three things: its exit status, its stdout and
 * stderr merged together, and the files it writes. The run helper builds the java command from the
 * running JVM's home and class path, so the child process sees the same classes as the test,
 * including the Echo command that one test's configuration names by class. Each test first writes
 * its input files into the directory and then calls run with the exit status it expects.
 */
package syritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.config.Config;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.util.Pair;

/**
 * The command line start, run as a user runs it: a java process of its own, in a work directory.
 */
public class MainTest {
	/**
	 * JUnit gives each test a fresh directory, and the child process runs in it, so relative file
	 * arguments such as in.xml and out/out.xml resolve inside it.
	 */
	@TempDir
	Path dir;

	/**
	 * A user's command: prints its text as many times as asked.
	 */
	public static class Echo implements Command {
		@Override
		public boolean invoke(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug) {
			// Both values are read from the .b half of their pairs; the cast to Integer fails
			// unless the configuration declares times as an Integer argument, and a times of 0
			// prints nothing.
			for (int i = 0; i < (Integer) arguments.get("times").b; i++)
				System.out.println(arguments.get("text").b);
			// Returning true is what the test sees as exit status 0 followed by the "Command echo
			// succeeded." line.
			return true;
		}
	}

	private String run(int status, String... args) throws Exception {
		// The child uses the java binary and class path of the JVM running the test, and runs
		// headless so no display is needed; the test's own args follow syritec.Main unchanged.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "syritec.Main"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts every message in the one string; reading all of it
		// before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The whole output is the failure message, so a wrong status shows what Main printed.
		assertEquals(status, process.waitFor(), output);
		return output;
	}

	@Test
	void xmlCommandWritesTheSameDocumentIndented() throws Exception {
		// The input has attributes, an escaped ampersand, nesting and an empty element, so the
		// expected text checks each of them.
		Files.writeString(dir.resolve("in.xml"), "<doc version=\"2\"><title>A &amp; B</title><list name=\"l\"><item name=\"x\" value=\"1\"/></list></doc>");

		String output = run(0, "xml", "inputfile=in.xml", "outputfile=out/out.xml");

		assertTrue(output.contains("Command xml succeeded."), output);
		// Expected: the XML declaration, one tab per level of nesting, the empty item self-closed,
		// the &amp; kept escaped, and a line separator after the last line; out/ did not exist
		// before, so the command creates it.
		assertEquals(String.join(System.lineSeparator(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "<doc version=\"2\">",
				"\t<title>A &amp; B</title>", "\t<list name=\"l\">", "\t\t<item name=\"x\" value=\"1\"/>", "\t</list>", "</doc>", ""),
				Files.readString(dir.resolve("out/out.xml")));

		// With locations=true the same input is written with a location attribute on its elements,
		// which begins with "[".
		run(0, "xml", "inputfile=in.xml", "outputfile=out/where.xml", "locations=true");
		assertTrue(Files.readString(dir.resolve("out/where.xml")).contains("<title location=\"["), Files.readString(dir.resolve("out/where.xml")));
	}

	@Test
	void missingInputFileIsReportedWithTheCommands() throws Exception {
		// Exit status 1, and out.xml is never created: the invalid inputfile stops the command
		// before anything is written.
		String output = run(1, "xml", "inputfile=missing.xml", "outputfile=out.xml");

		assertTrue(output.contains("Value \"missing.xml\" of argument inputfile of command xml is not valid: it does not exist."), output);
		// Besides the reason inputfile failed, the output must also name outputfile.
		assertTrue(output.contains("outputfile"), output);
		assertFalse(Files.exists(dir.resolve("out.xml")));
	}

	@Test
	void configNamingAUserCommandRunsIt() throws Exception {
		// The class is given by its binary name with $ because Echo is nested; text has no
		// default, and times is an Integer that defaults to 1.
		Files.writeString(dir.resolve("user.xml"), "<rdlc><command name=\"echo\" class=\"syritec.MainTest$Echo\">"
				+ "<argument name=\"text\" type=\"String\"/><argument name=\"times\" type=\"Integer\" default=\"1\"/></command></rdlc>");

		// -config and its file come before the command name; the arguments that follow are
		// name=value pairs.
		String output = run(0, "-config", "user.xml", "echo", "text=hello", "times=2");

		assertTrue(output.contains("hello" + System.lineSeparator() + "hello"), output);
		assertTrue(output.contains("Command echo succeeded."), output);
	}
}
