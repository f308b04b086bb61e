// Stand-in for the host framework (kd.bos): a distributed key-value cache without session.
package kd.bos.cache;

/**
 * A key-value cache whose entries expire after a timeout.
 */
public interface DistributeSessionlessCache {

    /**
     * Keeps the value under the key for the given number of seconds.
     */
    void put(String key, String value, int timeoutSeconds);

    /**
     * Forgets the key.
     */
    void remove(String key);
}
