/*
 * Maps keys to weakly held values, so an entry disappears once its value is garbage-collected.
 * Each value's WeakReference is registered on one queue. A daemon thread takes collected
 * references from that queue and, through the reverse keys map, removes both entries.
 */
package gcla.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Cache<K, V> implements Destroyable {
    
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();
    private final Map<K, WeakReference<V>> values;
    /**
     * Reverse lookup for the cleanup thread; references compare by identity, so only the exact
     * stored instance matches.
     */
    private final Map<WeakReference<V>, K> keys;
    private final Thread cleanupThread;

    private Cache(String id) {
        this.values = Collections.synchronizedMap(new HashMap<K, WeakReference<V>>());
        this.keys = Collections.synchronizedMap(new HashMap<WeakReference<V>, K>());
        this.cleanupThread = new Thread("Cache cleanup thread: " + id) {

            @Override
            public void run() {
                try {
                    while (true) {
                        WeakReference<V> ref = (WeakReference<V>) queue.remove();
                        K key = keys.get(ref);
                        keys.remove(ref);
                        values.remove(key);
                    }
                } catch (InterruptedException ex) {
                    // thread interrupted by destroy()
                }
            }
        };

        // As a daemon, the cleanup thread does not keep the JVM from exiting.
        cleanupThread.setDaemon(true);
    }

    public static <K, V> Cache<K, V> create(String id) {
        Cache<K, V> cache = new Cache<>(id);
        // Started here, once construction has finished.
        cache.cleanupThread.start();
        return cache;
    }

    public V get(K key) {
        WeakReference<V> ref = values.get(key);
        // Null both for an absent key and for a value already collected.
        return ref == null ? null : ref.get();
    }

    public void put(K key, V value) {
        WeakReference<V> ref = new WeakReference<>(value, queue);
        keys.put(ref, key);
        values.put(key, ref);
    }

    /*
     * Destroyable methods
     */
    @Override
    public void destroy() {
        // The interrupt makes queue.remove throw InterruptedException, which ends the cleanup
        // loop.
        cleanupThread.interrupt();
        keys.clear();
        values.clear();
    }

}
