package freemarker.ext.util;

import java.util.Date;

/**
 * This class implements a primitive map which caches recently used items.
 * When the cache gets full, the least recently used item is replaced.
 * <p>
 * The cache is not synchronized and does not implement {@link java.util.Map}.
 * It supports the following methods:
 * <ul>
 * <li>{@link #get(Object)}</li>
 * <li>{@link #put(Object, Object)}</li>
 * <li>{@link #clear()}</li>
 * </ul>
 */
public class CacheMapLRU<K, V> {

    /**
     * Used by the no-argument constructor. The array never grows, so capacity is the hard limit on
     * cached entries.
     */
    public static final int DEFAULT_CAPACITY = 10;

    /**
     * Array of cache entries
     */
    private MapEntry[] entries;

    /**
     * Number of entries contained in the cache
     */
    private int size;

    /**
     * Creates the cache with the default capacity
     */
    public CacheMapLRU() {
        entries = new MapEntry[DEFAULT_CAPACITY];
        size = 0;
    }

    /**
     * Creates the cache with the capacity specified
     *
     * @param capacity Cache capacity
     */
    public CacheMapLRU(int capacity) {
        if (capacity <= 0)
            throw new IllegalArgumentException("Capacity should be a positive value");

        entries = new MapEntry[capacity];
        size = 0;
    }

    /**
     * Finds the value already stored in the cache with the specific key
     *
     * @param key Key identifying the value
     * @return Value (null if value was not found)
     */
    public V get(K key) {
        // Only the first size slots are scanned. The key must not be null because equals is called
        // on it. A hit refreshes the timestamp so the entry counts as recently used.
        for (int i = 0; i < size; i++) {
            if (key.equals(entries[i].key)) {
                entries[i].timestamp = System.currentTimeMillis();
                return (V) entries[i].value;
            }
        }
        return null;
    }


    /**
     * Method puts a new value into a cache map, replacing the value
     * already stored with the same key
     *
     * @param key   Key identifying the value
     * @param value Value to store
     */

    public void put(K key, V value) {
        for (int i = 0; i < size; i++) {
            if (key.equals(entries[i].key)) {
                // The old entry is replaced by a new one, so overwriting a key also resets its
                // timestamp to now.
                entries[i] = new MapEntry(key, value);
                return;
            }
        }
        // Slots fill in order from index 0, so the first size slots are always non-null.
        if (size < entries.length)
            entries[size++] = new MapEntry(key, value);
        else {
            // The cache is full here, so every slot is filled and the entry with the smallest
            // timestamp is evicted. The strict comparison sends ties, common with millisecond
            // timestamps, to the lowest index.
            int index = 0;
            long oldest = entries[index].timestamp;

            for (int i = 1; i < entries.length; i++) {
                if (entries[i].timestamp < oldest) {
                    index = i;
                    oldest = entries[i].timestamp;
                }
            }
            entries[index] = new MapEntry(key, value);
        }
    }


    /**
     * Removes all entries from the cache
     */
    public void clear() {
        // A fresh array of the same capacity drops all references to the old keys and values.
        entries = new MapEntry[entries.length];
        size = 0;
    }


    /**
     * Helper class which is used to keep the key, value and timestamp
     */
    private static final class MapEntry {

        /**
         * Timestamp of the object (used in LRU)
         */
        private long timestamp;

        /**
         * Key identifying the value
         */
        private Object key;

        /**
         * Value to store
         */
        private Object value;

        /**
         * Creates the entry
         *
         * @param key   Key identifying the value
         * @param value Value to store
         */
        public MapEntry(Object key, Object value) {
            timestamp = System.currentTimeMillis();
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return "MapEntry { " +
                    "key = '" + key + "', " +
                    "value = " + value + ", " +
                    "timestamp = " + (new Date(timestamp).toString()) +
                    " }";
        }
    }

}
