// Stand-in for the host's distributed cache (kd.bos.cache): one in-memory store with timeouts.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * In-memory store behind every {@link DistributeSessionlessCache}; entries expire after their
 * timeout.
 */
public class MemoryCache implements DistributeSessionlessCache {

    private static final Map<String, String> VALUES = new HashMap<>();
    private static final Map<String, Long> EXPIRES = new HashMap<>();

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        VALUES.put(key, value);
        EXPIRES.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @Override
    public void remove(String key) {
        VALUES.remove(key);
        EXPIRES.remove(key);
    }

    /**
     * Host side: the value kept under the key, or null when absent or expired.
     */
    public static String get(String key) {
        Long expires = EXPIRES.get(key);
        if (expires == null || expires < System.currentTimeMillis()) {
            return null;
        }
        return VALUES.get(key);
    }

    /**
     * Host side: empties the store.
     */
    public static void reset() {
        VALUES.clear();
        EXPIRES.clear();
    }
}
