// Stand-in for the host framework (kd.bos): high-availability options of a distributed cache.
package kd.bos.cache;

/**
 * High-availability policy of a cache; the in-memory stand-in has nothing to fail over, so the
 * flags have no effect.
 */
public class DistributeCacheHAPolicy {

    /**
     * Creates a policy with its failover and retry flags.
     */
    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
    }
}
