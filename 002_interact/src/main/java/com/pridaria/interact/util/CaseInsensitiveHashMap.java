/*
 * A Map with String keys in which every key is wrapped in a CaseInsensitiveString before it
 * reaches an inner HashMap, so key matching follows that wrapper's equality. Lookups, put and
 * remove convert the argument with String.valueOf first. keySet and entrySet build new sets on
 * each call, so they are snapshots; values returns the inner map's live view.
 */
package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveHashMap<V> implements Map<String, V>, Serializable {

    private static final long serialVersionUID = -3385769912671645890L;

    private final Map<CaseInsensitiveString, V> rawMap = new HashMap<CaseInsensitiveString, V>();

    @Override
    public void clear() {
        rawMap.clear();
    }

    @Override
    public boolean containsKey(Object obj) {
       // String.valueOf turns a null argument into the text "null", so containsKey(null) looks up
       // that text instead of throwing.
       return rawMap.containsKey(CaseInsensitiveString.create(String.valueOf(obj)));
    }

    @Override
    public boolean containsValue(Object obj) {
       return rawMap.containsValue(obj);
    }

    @Override
    public Set<java.util.Map.Entry<String, V>> entrySet() {
        // Builds a fresh set on each call, so removing entries from it never changes this map, and
        // setValue on an entry updates only the copy.
        Set<Map.Entry<String, V>> entries = new HashSet<Map.Entry<String, V>>();
        for (Map.Entry<CaseInsensitiveString, V> e : rawMap.entrySet()) {
            entries.add(new CaseInsensitiveMapEntry(e.getKey(), e.getValue()));
        }
        return entries;
     }

    @Override
    public V get(Object obj) {
        return rawMap.get(CaseInsensitiveString.create(String.valueOf(obj)));
    }

    @Override
    public boolean isEmpty() {
       return rawMap.isEmpty();
    }

    @Override
    public Set<String> keySet() {
       Set<String> keys = new HashSet<String>();
       for (CaseInsensitiveString key : rawMap.keySet()) {
           keys.add(key.toString());
       }
       return keys;
    }

    @Override
    public V put(String key, V value) {
       return rawMap.put(CaseInsensitiveString.create(String.valueOf(key)), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> otherMap) {
       if (otherMap == null || otherMap.isEmpty()) {
           return;
       }
       for (Map.Entry<? extends String, ? extends V> e : otherMap.entrySet()) {
           // Passes the key straight to create without String.valueOf, unlike put, so a null key
           // here gets whatever handling create gives null.
           rawMap.put(CaseInsensitiveString.create(e.getKey()), e.getValue());
       }
    }

    @Override
    public V remove(Object obj) {
       return rawMap.remove(CaseInsensitiveString.create(String.valueOf(obj)));
    }

    @Override
    public int size() {
       return rawMap.size();
    }

    @Override
    public Collection<V> values() {
       // Unlike keySet and entrySet, this returns the inner HashMap's own values view, so removing
       // through it removes entries from this map.
       return rawMap.values();
    }

    /**
     * Provides an Entry implementation based on the raw Map Entry.
     */
    private class CaseInsensitiveMapEntry implements Map.Entry<String, V> {

        private CaseInsensitiveString key;
        private V value;

        public CaseInsensitiveMapEntry(CaseInsensitiveString key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            // Converts the stored wrapper back to a String on each call and keeps a null key as
            // null.
            return key == null ? null : key.toString();
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            this.value = value;
            return value;
        }

        @Override
        public String toString() {
            return "[key=" + key + ", value=" + value + "]";
        }
    }
   

    /**
     * Formatted similar to the various Map.toString() implementations.
     */
    @Override
    public String toString() { 
    	// Prints the inner map, so keys appear in their CaseInsensitiveString toString form.
    	return "CaseInsensitiveHashMap: " + rawMap;
    }
}
