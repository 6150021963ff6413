/*
 * Checks that reading a malformed XML file into an output makes start return false and logs a
 * not-well-formed message.
 */
package syritec.xml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.LogHandler;
import syritec.error.Logger;
import syritec.io.file.Directory;
import syritec.io.file.File;

/**
 * Reading an XML file into a destination.
 */
class InputTest {
	/**
	 * JUnit gives each test a fresh temporary directory and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void fileThatIsNotWellFormedFailsAndIsReported() throws Exception {
		// The a element is never closed, so the document is not well-formed.
		Files.writeString(dir.resolve("in.xml"), "<doc><a></doc>");
		LogHandler messages = new LogHandler();
		Logger logger = new Logger();
		logger.addHandler(messages);
		Directory directory = new Directory(dir.toFile());

		// The input and output files both resolve in the temporary directory, and the false result
		// marks the failure.
		assertFalse(new Input(new File("in.xml", directory)).start(null, null, logger, false, directory, new Output(new File("out.xml", directory))));
		// The handler's contents serve as the failure message, so a missing report shows what was
		// logged instead.
		assertTrue(messages.stream().anyMatch(message -> message.toString().contains("not well-formed")), messages.toString());
	}
}
