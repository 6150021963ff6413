package syritec.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Insertion order and positions of the ordered map the trees and the configuration are built on.
 */
class OrderedHashMapTest {
	@Test
	void keepsInsertionOrderThroughReplaceAndRemove() {
		OrderedHashMap<String, Integer> map = new OrderedHashMap<String, Integer>();
		assertNull(map.firstElement());
		map.put("c", 1);
		map.put("a", 2);
		map.put("b", 3);
		map.put("c", 4);
		map.remove("a");

		assertEquals("[c, b]", new ArrayList<String>(map.keySet()).toString());
		assertEquals(4, map.get(0).getValue());
		assertEquals(1, map.getIndex("b"));
		assertEquals("b", map.lastElement().getKey());
	}
}
