// Stand-in for the host framework (kd.bos): hands out the in-memory distributed cache.
package kd.bos.cache;

import standin.MemoryCache;

/**
 * Factory of caches. All caches share one in-memory store ({@link MemoryCache}).
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    /**
     * Returns the common cache factory.
     */
    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Returns a cache over the in-memory store; region and policy are not told apart here.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new MemoryCache();
    }
}
