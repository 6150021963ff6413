package syritec.tree;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hash map that keeps its entries in insertion order and reaches them by position as well as by
 * key. Entries are made through newEntry, so a subclass can tie them to its nodes, and every
 * change is reported to the modified hook.
 */
public class OrderedHashMap<K, V> extends AbstractMap<K, V> implements OrderedMap<K, V>, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Entry of an ordered map; setting its value through an entry view changes the map it belongs
	 * to, which may be null for an entry standing alone.
	 */
	public static class Entry<K, V> implements Map.Entry<K, V>, Serializable {
		private static final long serialVersionUID = 1L;
		private final K key;
		private V value;
		private final OrderedHashMap<K, V> map;

		public Entry(K _key, V _value, OrderedHashMap<K, V> _map) {
			key = _key;
			value = _value;
			map = _map;
		}

		public OrderedHashMap<K, V> getMap() {
			return map;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V _value) {
			V oldValue = value;
			value = _value;
			if (map != null) map.modified(false);
			return oldValue;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry)) return false;
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
			return Objects.equals(key, entry.getKey()) && Objects.equals(value, entry.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	private final HashMap<K, Map.Entry<K, V>> index;
	private final ArrayList<Map.Entry<K, V>> order;

	public OrderedHashMap() {
		this(11);
	}

	public OrderedHashMap(int initialCapacity) {
		index = new HashMap<K, Map.Entry<K, V>>(initialCapacity);
		order = new ArrayList<Map.Entry<K, V>>(initialCapacity);
	}

	/**
	 * Makes the entry that stores a new key.
	 */
	protected Map.Entry<K, V> newEntry(K key, V value) {
		return new Entry<K, V>(key, value, this);
	}

	/**
	 * Called after every change; structural when a key was added or removed. Does nothing here.
	 */
	protected void modified(boolean structural) {
	}

	@Override
	public V get(Object key) {
		Map.Entry<K, V> entry = index.get(key);
		return entry == null ? null : entry.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return index.containsKey(key);
	}

	@Override
	public int size() {
		return order.size();
	}

	@Override
	public V put(K key, V value) {
		Map.Entry<K, V> entry = index.get(key);
		if (entry == null) {
			entry = newEntry(key, value);
			index.put(key, entry);
			order.add(entry);
			modified(true);
			return null;
		}
		// A replaced value is stored directly, since an entry's own setValue is meant for changes
		// made through the entry views.
		V oldValue = entry.getValue();
		if (entry instanceof Entry) {
			((Entry<K, V>) entry).value = value;
			modified(false);
		} else {
			entry.setValue(value);
		}
		return oldValue;
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> entry = index.remove(key);
		if (entry == null) return null;
		order.remove(position(entry));
		modified(true);
		return entry.getValue();
	}

	@Override
	public void clear() {
		index.clear();
		order.clear();
		modified(true);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return OrderedHashMap.this.iterator();
			}

			@Override
			public int size() {
				return order.size();
			}
		};
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		final Iterator<Map.Entry<K, V>> iterator = order.iterator();
		return new Iterator<Map.Entry<K, V>>() {
			private Map.Entry<K, V> last;

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Map.Entry<K, V> next() {
				last = iterator.next();
				return last;
			}

			@Override
			public void remove() {
				iterator.remove();
				index.remove(last.getKey());
				modified(true);
			}
		};
	}

	@Override
	public Map.Entry<K, V> get(int _index) {
		return order.get(_index);
	}

	@Override
	public Integer getIndex(K key) {
		Map.Entry<K, V> entry = index.get(key);
		return entry == null ? null : position(entry);
	}

	/**
	 * Position of an entry, found by identity so that node values are never compared.
	 */
	private int position(Map.Entry<K, V> entry) {
		for (int i = 0; i < order.size(); i++) {
			if (order.get(i) == entry) return i;
		}
		return -1;
	}

	@Override
	public Map.Entry<K, V> firstElement() {
		return order.isEmpty() ? null : order.get(0);
	}

	@Override
	public Map.Entry<K, V> lastElement() {
		return order.isEmpty() ? null : order.get(order.size() - 1);
	}
}
