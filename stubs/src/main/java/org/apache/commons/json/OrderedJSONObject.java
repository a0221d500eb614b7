// Stand-in for the JSON4J-style JSON package the product ships (not served by any registry): hands on to Apache Wink json4j.
package org.apache.commons.json;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A JSON object that writes its names in the order they were first put. Wink's writer takes the
 * names from {@link #keySet()}, so that is where the order is kept.
 */
public class OrderedJSONObject extends JSONObject {

    private static final long serialVersionUID = 1L;

    private final Set<Object> order = new LinkedHashSet<Object>();

    public OrderedJSONObject() {
        super();
    }

    @Override
    public Object put(Object key, Object value, boolean includeSuperclass) throws JSONException {
        Object previous = super.put(key, value, includeSuperclass);
        order.add(key);
        return previous;
    }

    @Override
    public Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        order.clear();
        super.clear();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Set keySet() {
        return Collections.unmodifiableSet(order);
    }
}
