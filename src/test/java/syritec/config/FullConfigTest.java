/*
 * Loads a FullConfig, either from the bundled rdlc.xml or from a file written into a temporary
 * directory, then runs check on it. Every message logged along the way is collected so that
 * assertions can search its text. load is where schema failures and classes that cannot be loaded
 * are reported, and check is where references between entries are reported. In the last test a
 * command is then given an argument value and invoked.
 */
package syritec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.Main;
import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.io.Resource;
import syritec.io.file.Directory;
import syritec.io.file.File;
import syritec.io.jar.ClassResource;
import syritec.io.jar.Package;

/**
 * Loading the configuration against its schema, and checking it.
 */
class FullConfigTest {
	@TempDir
	Path dir;

	/**
	 * Gathers every message sent to logger; texts joins their strings with newlines, and the
	 * result serves both as the failure message and as the text that assertions search.
	 */
	private final LogHandler messages = new LogHandler();
	private final Logger logger = new Logger();
	{
		// The instance initializer runs for each test instance, so each test starts with an empty
		// handler.
		logger.addHandler(messages);
	}

	private String texts() {
		return messages.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	private Resource file(String text) throws Exception {
		Files.writeString(dir.resolve("rdlc.xml"), text);
		// The same name is always used, so a later call overwrites the earlier file; the File
		// resolves the name against the temporary directory.
		return new File("rdlc.xml", new Directory(dir.toFile()));
	}

	@Test
	void bundledConfigurationLoadsAndGivesTheXmlCommandItsPaths() {
		FullConfig config = new FullConfig("t", "1");

		// The bundled configuration is read as a class resource from Main's package.
		assertTrue(config.load(new ClassResource("rdlc.xml", new Package(Main.class.getPackage())), logger), texts());
		assertTrue(config.check(logger), texts());
		assertEquals(Option.Type.Path, config.getCommand("xml").getArgument("inputfile").getType());
		// subtype is a semicolon-separated list of text: here "xml", then the "file" requirement.
		assertEquals("xml;file", config.getCommand("xml").getArgument("outputfile").subtype);
	}

	@Test
	void fileTheSchemaRejectsFailsToLoad() throws Exception {
		// commando is not an element the schema allows, so load fails and logs the schema message.
		assertFalse(new FullConfig("t", "1").load(file("<rdlc><commando name=\"x\"/></rdlc>"), logger));
		assertTrue(texts().contains("does not match its schema"), texts());
	}

	@Test
	void commandNamingAMissingInputFailsTheCheck() throws Exception {
		FullConfig config = new FullConfig("t", "1");

		// The schema accepts an input that names nothing; only check looks the name up, so load
		// passes and check fails.
		assertTrue(config.load(file("<rdlc><command name=\"c\"><input name=\"nothing\"/></command></rdlc>"), logger), texts());
		assertFalse(config.check(logger));
		assertTrue(texts().contains("Command c names input nothing"), texts());
	}

	@Test
	void transformWhoseClassCannotBeLoadedFailsItsCommand() throws Exception {
		FullConfig config = new FullConfig("t", "1");
		Files.writeString(dir.resolve("in.xml"), "<doc/>");

		// load returns false because NoSuchClass cannot be loaded, yet check passes and command c
		// still exists, so the failure only shows when c is invoked.
		assertFalse(config.load(file("<rdlc><language name=\"xml\"/><input name=\"xml\" class=\"syritec.xml.Input\"/>"
				+ "<transform name=\"t\" input=\"xml\" output=\"xml\" class=\"NoSuchClass\"/>"
				+ "<command name=\"c\"><input name=\"xml\"/><transform name=\"t\"/></command></rdlc>"), logger));
		assertTrue(config.check(logger), texts());
		Command command = config.getCommand("c");
		// The config text declares no argument for c, yet c has an inputfile; it is set to an
		// existing file so that only the transform's class is left to fail.
		assertTrue(command.getArgument("inputfile").setValue(dir.resolve("in.xml").toString(), null, logger), texts());

		assertFalse(command.invoke(config, logger, null, false));
		assertTrue(texts().contains("Command c failed."), texts());
	}
}
