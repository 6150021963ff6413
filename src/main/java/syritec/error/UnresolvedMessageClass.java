package syritec.error;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Message class named by a key; its severity and format string are looked up in Messages.properties
 * beside this class, where each entry reads "Key = Severity: format".
 */
public class UnresolvedMessageClass extends DefaultMessageClass {
	private static final Properties texts = load();

	public UnresolvedMessageClass(String key) {
		super(key, Severity.Error);
		String text = texts.getProperty(key);
		// An unknown key still gives a message, its text being the key itself, so that nothing
		// logged is ever lost.
		int colon = text == null ? -1 : text.indexOf(": ");
		if (colon != -1) {
			severity = Severity.valueOf(text.substring(0, colon));
			formatString = text.substring(colon + 2);
		}
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream stream = UnresolvedMessageClass.class.getResourceAsStream("Messages.properties")) {
			if (stream != null) properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
		return properties;
	}
}
