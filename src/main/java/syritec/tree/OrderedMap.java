/*
 * Map whose entries can be iterated and reached by position, index, or as first and last.
 */
package syritec.tree;

import java.util.Map;

public interface OrderedMap<
K,
V
>
extends Map<K, V>, Iterable<Map.Entry<K, V>>
{
	Map.Entry<K, V> get(int index);
	Integer getIndex(K key);
	Map.Entry<K, V> firstElement();
	Map.Entry<K, V> lastElement();
}
