/*
 * Checks that removing through a pair iterator, after one list has run out, deletes only from the
 * longer list.
 */
package syritec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Iterating two collections side by side.
 */
class PairTest {
	@Test
	void removingAPairPastTheShorterSideKeepsItsLastElement() {
		List<Integer> a = new ArrayList<Integer>(List.of(1, 2, 3));
		List<String> b = new ArrayList<String>(List.of("x"));
		Pair.Iterator<Integer, String> i = new Pair.Iterator<Integer, String>(a, b);
		i.next();
		// Because b holds one element, the second pair has null on its b side.
		assertNull(i.next().b);
		// This removes 2 from a, while b, already exhausted, keeps x.
		i.remove();

		assertEquals(List.of(1, 3), a);
		assertEquals(List.of("x"), b);
	}
}
