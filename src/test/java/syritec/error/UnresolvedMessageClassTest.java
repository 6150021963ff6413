/*
 * Resolves message texts by name from Messages.properties and checks how each text is formatted. A
 * known name gives its severity and its text with the arguments filled in; a name that is not
 * there gives Error and the name itself.
 */
package syritec.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Message texts looked up by name in Messages.properties.
 */
class UnresolvedMessageClassTest {
	@Test
	void knownNameGivesItsSeverityAndTextAndUnknownNameItself() {
		// "xml" fills the text's placeholder, which gives "Command xml succeeded."
		Message known = new DefaultMessage(new StringLocation("here"), new UnresolvedMessageClass("MainCommandSucceed"), "xml");
		Message unknown = new DefaultMessage(new StringLocation("there"), new UnresolvedMessageClass("NoSuchMessage"));

		assertEquals(MessageClass.Severity.Info, known.getSeverity());
		assertEquals("Info at here: Command xml succeeded.", known.toString());
		// A name missing from the file becomes an Error whose text is the name itself.
		assertEquals("Error at there: NoSuchMessage", unknown.toString());
	}

	@Test
	void everyTextHasASeverityAndAFormatThatFormats() throws Exception {
		Properties texts = new Properties();
		// The file is read as UTF-8, from the same package as UnresolvedMessageClass.
		texts.load(new InputStreamReader(UnresolvedMessageClass.class.getResourceAsStream("Messages.properties"), StandardCharsets.UTF_8));

		for (String key : texts.stringPropertyNames()) {
			// Each value must start with a severity, a colon and a space, followed by at least one
			// character of text.
			assertTrue(texts.getProperty(key).matches("(Info|Warning|Error|Fatal): .+"), key);
			// toString is called only so that any failure surfaces: a text whose formatting throws
			// makes the test fail, and a null location is accepted.
			new DefaultMessage(null, new UnresolvedMessageClass(key), "a", "b", "c", "d").toString();
		}
	}
}
