package com.ly.mybatis.mapperservice.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches one value per key, produced once by the subclass. Safe for parallel streams.
 */
public abstract class CacheHolder<K, V> {
    private final Map<K, V> cache = new ConcurrentHashMap<>();

    public V get(K key) {
        return cache.computeIfAbsent(key, this::produce);
    }

    public abstract V produce(K key);
}
