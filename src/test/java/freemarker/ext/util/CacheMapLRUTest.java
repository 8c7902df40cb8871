/*
 * Checks that CacheMapLRU keeps recently read entries, drops the least recently used one when a
 * put arrives at full capacity, overwrites values on repeated puts, empties on clear and rejects a
 * capacity of zero.
 */
package freemarker.ext.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Tests of {@link CacheMapLRU}; entries are stamped in milliseconds,
 * so the clock is let move between calls whose order matters
 */
public class CacheMapLRUTest {

    /**
     * Sleeps 5 ms so calls whose order matters get distinct millisecond stamps instead of tied
     * ones.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(5);
    }

    @Test
    public void evictsLeastRecentlyUsedAtDefaultCapacity() throws InterruptedException {
        CacheMapLRU<String, Integer> cache = new CacheMapLRU<>();
        for (int i = 0; i < CacheMapLRU.DEFAULT_CAPACITY; i++) {
            cache.put("k" + i, i);
            tick();
        }
        // Reading k0 refreshes it, so k1 becomes the oldest entry and the put of "new" into the
        // full cache is expected to evict k1 rather than k0.
        assertEquals(Integer.valueOf(0), cache.get("k0"));
        tick();
        cache.put("new", 10);

        assertNull(cache.get("k1"));
        assertEquals(Integer.valueOf(0), cache.get("k0"));
        assertEquals(Integer.valueOf(2), cache.get("k2"));
        assertEquals(Integer.valueOf(10), cache.get("new"));
    }

    @Test
    public void putReplacesValueOfCachedKey() {
        CacheMapLRU<String, String> cache = new CacheMapLRU<>(2);
        cache.put("a", "old");
        // A second put on the same key must overwrite, not add, so a capacity of 2 still fits b
        // without losing a.
        cache.put("a", "new");
        assertEquals("new", cache.get("a"));
        cache.put("b", "B");

        assertEquals("new", cache.get("a"));
        assertEquals("B", cache.get("b"));
    }

    @Test
    public void clearRemovesAllEntries() {
        CacheMapLRU<String, String> cache = new CacheMapLRU<>(2);
        cache.put("a", "A");
        cache.clear();

        assertNull(cache.get("a"));
        cache.put("b", "B");
        assertEquals("B", cache.get("b"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void capacityMustBePositive() {
        new CacheMapLRU<String, String>(0);
    }
}
