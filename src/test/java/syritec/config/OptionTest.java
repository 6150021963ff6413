/*
 * Builds options either directly or from XML elements made in memory, sets their values from text,
 * and reads back the parsed value, the raw text and the reason isValid reports. Path options are
 * checked against their subtype, text options against being required and being an integer, and
 * plugin options against the plugins their transform has loaded.
 */
package syritec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.LogHandler;
import syritec.io.ResourceGroup;
import syritec.xml.Attribute;
import syritec.xml.Element;

/**
 * Option values read from text, and when they are valid.
 */
class OptionTest {
	private final LogHandler handler = new LogHandler();

	/**
	 * Attributes come as name and value pairs, so an odd count indexes past the end of the array;
	 * each Attribute is built with the element as its second argument and is not kept here.
	 */
	private static Element element(String type, String... attributes) {
		Element element = new Element(null, null, type, null);
		for (int i = 0; i < attributes.length; i += 2)
			new Attribute(attributes[i], element, attributes[i + 1], null);
		return element;
	}

	@Test
	void pathMustBeWhatItsSubtypeAsks(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("in.xml"), "<a/>");
		// The subtype "xml;exists;file" asks that the path exists and is a file; the failures
		// below give one message for each of those two rules.
		OptionPath input = new OptionPath("inputfile", null, "Input", "xml;exists;file", null, null);

		assertTrue(input.setValue(dir.resolve("in.xml").toString(), null, handler));
		assertEquals(dir.resolve("in.xml").toString(), input.getValue().toString());
		// A rejected value leaves its reason in isValid, which is read right after.
		assertFalse(input.setValue(dir.resolve("none.xml").toString(), null, handler));
		assertEquals("it does not exist", input.isValid());
		assertFalse(input.setValue(dir.toString(), null, handler));
		assertEquals("it is a directory, not a file", input.isValid());

		// ";dir" leaves the first part empty and asks for a directory; a path that does not exist
		// yet is accepted, and its value is a ResourceGroup.
		OptionPath output = new OptionPath("outputdir", null, "Output", ";dir", null, null);
		assertTrue(output.setValue(dir.resolve("new").toString(), null, handler));
		assertTrue(output.getValue() instanceof ResourceGroup);
	}

	@Test
	void textOptionsNeedAValueUnlessOptionalAndIntegersANumber() {
		Option text = Option.create(element("argument", "name", "t", "type", "String"), handler);
		Option number = Option.create(element("argument", "name", "n", "type", "Integer", "optional", "true", "default", "3"), handler);

		// Nothing has been set and the option is not optional, so the value is required.
		assertEquals("a value is required", text.isValid());
		assertEquals(3, number.getValue());
		// Text that does not parse fails, yet getValueAsString still returns it as it was given.
		assertFalse(number.setValue("three", null, handler));
		assertEquals("three", number.getValueAsString());
		// On an optional option, an empty text is accepted and gives null, not the default 3.
		assertTrue(number.setValue("", null, handler));
		assertNull(number.getValue());
	}

	@Test
	void pluginMustBeOneOfItsTransformsPlugins() {
		// The transform has one argument, engine, of type Plugin; loadPlugins gives the transform
		// a map from name to plugin.
		Transform transform = new Transform(element("transform", "name", "t", "class", "java.lang.Object"), handler,
				Collections.singletonList(Option.create(element("argument", "name", "engine", "type", "Plugin"), handler)));
		transform.loadPlugins(Collections.singletonMap("fast", new Plugin(element("plugin", "name", "fast", "class", "java.lang.Object"), handler)));
		// The argument is read from a copy of the transform, and it still accepts only the names
		// the plugins were loaded under.
		Option engine = new Transform(transform).getArgument("engine");

		assertTrue(engine.setValue("fast", null, handler));
		assertFalse(engine.setValue("slow", null, handler));
		// Rejecting slow logs nothing; the false return is the only sign of it.
		assertTrue(handler.isEmpty());
	}
}
