// Stand-in for the host platform: availability options of the distributed cache (ignored).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean notifyFailed) {
    }
}
