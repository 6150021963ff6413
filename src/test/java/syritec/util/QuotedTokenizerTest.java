/*
 * Checks that quoted text stays one token and that quotes and escaping backslashes are dropped.
 */
package syritec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Splitting on spaces, with quoted sections and escaped characters.
 */
class QuotedTokenizerTest {
	@Test
	void quotesAndEscapesAreNotKeptInTheTokens() {
		List<String> tokens = new ArrayList<String>();
		// The tokenizer is drained as an iterator, so tokens arrive in input order.
		new QuotedTokenizer("say \"hello world\" a\\\"b").forEachRemaining(tokens::add);

		assertEquals(List.of("say", "hello world", "a\"b"), tokens);
	}
}
