/*
 * Checks that a table row whose first word is wider than its column is split across lines, by
 * capturing the printed text in memory.
 */
package syritec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The table rows the command list is printed with.
 */
class HelpersTest {
	@Test
	void aWordLongerThanItsColumnIsPrintedInPieces() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Helpers.printTableRow(new PrintStream(bytes, true), null, List.of("averyveryverylongcommandname", "help"), List.of(0, 5));

		// The expected text uses the platform line separator because the printed lines end with
		// it.
		String nl = System.lineSeparator();
		// Twenty characters of the long word and then help fill the first line, and mandname
		// follows on its own line with three tabs.
		assertEquals("averyveryverylongcom help" + nl + "mandname\t\t\t" + nl, bytes.toString());
	}
}
