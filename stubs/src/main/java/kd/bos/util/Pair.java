// Stand-in for the host framework (kd.bos): a pair of two values.
package kd.bos.util;

/**
 * A pair of a key and a value.
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    /**
     * Creates the pair.
     */
    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
