// Stand-in for the host platform: hands out the in-memory caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();
    private static final TempFileCache TEMP_FILES = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Stub-only: empties every cache (instances stay, callers hold them). */
    public static void reset() {
        REGIONS.values().forEach(DistributeSessionlessCache::clear);
        TEMP_FILES.clear();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return REGIONS.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
