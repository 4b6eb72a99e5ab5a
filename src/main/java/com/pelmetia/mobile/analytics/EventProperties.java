/*
 * Map from event property names to values, backed by a LinkedHashMap so iteration and toString
 * keep insertion order. It implements the raw Map interface. put casts its key to String, so a
 * non-String key throws ClassCastException. Every other method hands straight on to the inner map.
 */
package com.pelmetia.mobile.analytics;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EventProperties implements Map {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @Override public Object put(Object key, Object value) { return putProperty((String) key, value); }
    @Override public void clear() { properties.clear(); }
    @Override public boolean containsKey(Object key) { return properties.containsKey(key); }
    @Override public boolean containsValue(Object value) { return properties.containsValue(value); }
    @Override public Set<Map.Entry<String, Object>> entrySet() { return properties.entrySet(); }
    @Override public Object get(Object key) { return properties.get(key); }
    @Override public boolean isEmpty() { return properties.isEmpty(); }
    @Override public Set<String> keySet() { return properties.keySet(); }
    /**
     * Putting an existing key replaces its value but keeps its original position. Returns the
     * previous value, or null if there was none.
     */
    public Object putProperty(String key, Object value) { return properties.put(key, value); }
    @Override public void putAll(Map map) { properties.putAll(map); }
    @Override public Object remove(Object key) { return properties.remove(key); }
    @Override public int size() { return properties.size(); }
    @Override public Collection<Object> values() { return properties.values(); }
    @Override public String toString() { return properties.toString(); }
}
