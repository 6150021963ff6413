/*
 * Checks that a triple iterator over lists of unequal length puts null in the slot of a list that
 * has run out, and that removal skips that list.
 */
package syritec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Iterating three collections side by side.
 */
class TripleTest {
	@Test
	void collectionsOfUnequalLengthGiveNullOnTheShorterSide() {
		List<Integer> a = new ArrayList<Integer>(List.of(1, 2));
		List<String> b = new ArrayList<String>(List.of("x"));
		List<Integer> c = new ArrayList<Integer>(List.of(3, 4));
		Triple.Iterator<Integer, String, Integer> i = new Triple.Iterator<Integer, String, Integer>(a, b, c);
		assertEquals(new Triple<Integer, String, Integer>(1, "x", 3), i.next());
		// Because b has only one element, the second triple carries null in its middle slot.
		assertEquals(new Triple<Integer, String, Integer>(2, null, 4), i.next());
		// Both a and c are used up after two steps, so iteration ends.
		assertFalse(i.hasNext());

		// Removing that triple leaves the shorter side as it is.
		i.remove();
		// Removal took the last returned elements, 2 from a and 4 from c.
		assertEquals(List.of(1), a);
		assertEquals(List.of("x"), b);
		assertEquals(List.of(3), c);
	}
}
