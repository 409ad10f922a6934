/*
 * Holds per-thread key-value pairs: set creates the thread's map on first use, get returns null
 * when nothing was set, and clear drops the whole map.
 */
package com.ly.mybatis.mapperservice.service.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class GlobalContext {
    private static final ThreadLocal<Map<Object,Object>> cache = new ThreadLocal<>();

    public static void clear() {
        cache.remove();
    }

    public static void set(Object name, Object value) {
        if (cache.get() == null) {
            cache.set(new HashMap<>());
        }
        cache.get().put(name, value);
    }

    /**
     * The cast is unchecked, so a wrong T surfaces as a ClassCastException only where the caller
     * uses the value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object name) {
        Object value = Optional.ofNullable(cache.get())
                .map(map -> map.get(name))
                .orElse(null);
        return (T) value;
    }
}
