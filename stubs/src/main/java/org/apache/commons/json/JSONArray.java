// Stand-in for the JSON4J-style JSON package the product ships (not served by any registry): hands on to Apache Wink json4j.
package org.apache.commons.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON array (a list of values). Parsing, type conversion and serialization are Wink's; nested
 * objects and arrays are kept as instances of this package, so callers can cast what {@code get}
 * returns.
 * <p>
 * Wink accepts a value of an object only if its class is exactly Wink's array class, or a
 * {@link org.apache.wink.json4j.JSONString}; this class is the latter, and Wink writes it as the
 * array it is.
 */
public class JSONArray extends org.apache.wink.json4j.JSONArray implements org.apache.wink.json4j.JSONString {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
        super();
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public JSONArray(String str) throws JSONException {
        this();
        try {
            // the parser fills this array through add, which converts nested values
            new org.apache.wink.json4j.internal.Parser(new java.io.StringReader(str), false).parse(this);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    JSONArray(Collection<?> values) throws JSONException {
        this();
        for (Object value : values) {
            add(JSONObject.convert(value));
        }
    }

    @Override
    public String toJSONString() {
        return toString();
    }

    private static Object convertUnchecked(Object value) {
        try {
            return JSONObject.convert(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public boolean add(Object value, boolean includeSuperclass) {
        return super.add(convertUnchecked(value), includeSuperclass);
    }

    @Override
    public void add(int index, Object value) {
        super.add(index, convertUnchecked(value));
    }

    @Override
    public Object set(int index, Object value) {
        return super.set(index, convertUnchecked(value));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean addAll(Collection values) {
        for (Object value : values) {
            add(value);
        }
        return !values.isEmpty();
    }

    @Override
    public JSONArray put(Object value) throws JSONException {
        add(value);
        return this;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public JSONArray put(Map value) throws JSONException {
        return put((Object) value);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public JSONArray put(Collection value) throws JSONException {
        return put((Object) value);
    }

    @Override
    public String getString(int index) throws JSONException {
        try {
            return super.getString(index);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public long getLong(int index) throws JSONException {
        try {
            return super.getLong(index);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public short getShort(int index) throws JSONException {
        try {
            return super.getShort(index);
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return (JSONObject) JSONObject.convert(super.getJSONObject(index));
        } catch (org.apache.wink.json4j.JSONException e) {
            throw JSONException.from(e);
        }
    }
}
