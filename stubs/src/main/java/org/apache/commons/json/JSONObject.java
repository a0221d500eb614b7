// Stand-in for the JSON4J-style JSON package the product ships (not served by any registry): hands on to Apache Wink json4j.
package org.apache.commons.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON object (a map of names to values). Parsing, type conversion and serialization are Wink's;
 * this class re-declares the calls with this package's types and keeps every nested object or
 * array as an instance of this package, so callers can cast what {@code get} returns.
 */
public class JSONObject extends org.apache.wink.json4j.JSONObject {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    public JSONObject(String str) throws JSONException {
        this();
        try {
            // the parser fills this object through put, which converts nested values
            new org.apache.wink.json4j.internal.Parser(new java.io.StringReader(str), false).parse(this);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    JSONObject(Map<?, ?> map) throws JSONException {
        this();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** Converts Wink objects, maps and collections (at any depth) into this package's classes. */
    static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new JSONArray(java.util.Arrays.asList((Object[]) value));
        }
        return value;
    }

    @Override
    public Object put(Object key, Object value, boolean includeSuperclass) throws JSONException {
        try {
            return super.put(key, convert(value), includeSuperclass);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        put((Object) key, value, true);
        return this;
    }

    @Override
    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, (Object) Boolean.valueOf(value));
    }

    @Override
    public JSONObject put(String key, double value) throws JSONException {
        return put(key, (Object) Double.valueOf(value));
    }

    @Override
    public JSONObject put(String key, int value) throws JSONException {
        return put(key, (Object) Integer.valueOf(value));
    }

    @Override
    public JSONObject put(String key, short value) throws JSONException {
        return put(key, (Object) Short.valueOf(value));
    }

    @Override
    public JSONObject put(String key, long value) throws JSONException {
        return put(key, (Object) Long.valueOf(value));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public JSONObject put(String key, Map value) throws JSONException {
        return put(key, (Object) value);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public JSONObject put(String key, Collection value) throws JSONException {
        return put(key, (Object) value);
    }

    @Override
    public Object get(String key) throws JSONException {
        try {
            return super.get(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public String getString(String key) throws JSONException {
        try {
            return super.getString(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public int getInt(String key) throws JSONException {
        try {
            return super.getInt(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public long getLong(String key) throws JSONException {
        try {
            return super.getLong(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public short getShort(String key) throws JSONException {
        try {
            return super.getShort(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public double getDouble(String key) throws JSONException {
        try {
            return super.getDouble(key);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return (JSONObject) convert(super.getJSONObject(key));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return (JSONArray) convert(super.getJSONArray(key));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public JSONObject optJSONObject(String key) {
        try {
            return (JSONObject) convert(super.optJSONObject(key));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONArray optJSONArray(String key) throws JSONException {
        try {
            return (JSONArray) convert(super.optJSONArray(key));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }
}
