// Stand-in for the host platform: the distributed cache, in memory (timeouts ignored).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public <V> void put(String key, Map<String, V> fields, int timeout, TimeUnit unit) {
        hash(key).putAll(fields);
    }

    public void put(String key, String field, Object value, int timeout, TimeUnit unit) {
        hash(key).put(field, value);
    }

    @SuppressWarnings("unchecked")
    public <V> V get(String key) {
        return (V) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <V> V get(String key, String field) {
        Map<String, Object> hash = existingHash(key);
        return hash == null ? null : (V) hash.get(field);
    }

    /** One value per field, null where the field is missing. */
    @SuppressWarnings("unchecked")
    public <V> List<V> get(String key, String[] fields) {
        Map<String, Object> hash = existingHash(key);
        List<V> result = new ArrayList<>(fields.length);
        for (String field : fields) {
            result.add(hash == null ? null : (V) hash.get(field));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getAll(String key) {
        Map<String, Object> hash = existingHash(key);
        return hash == null ? new HashMap<>() : new HashMap<>((Map<String, V>) hash);
    }

    public void remove(String key) {
        values.remove(key);
    }

    void clear() {
        values.clear();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> hash(String key) {
        return (Map<String, Object>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> existingHash(String key) {
        return (Map<String, Object>) values.get(key);
    }
}
