// Stand-in for the JSON4J-style JSON package the product ships (not served by any registry): hands on to Apache Wink json4j.
package org.apache.commons.json;

/**
 * Error raised while reading or writing JSON. It extends the Wink exception so the classes of this
 * package can re-declare the Wink methods they override.
 */
public class JSONException extends org.apache.wink.json4j.JSONException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }

    /** Turns an exception raised by Wink into one of this package, keeping message, cause and stack. */
    static JSONException from(org.apache.wink.json4j.JSONException e) {
        if (e instanceof JSONException) {
            return (JSONException) e;
        }
        JSONException je = new JSONException(e.getMessage());
        je.initCause(e);
        je.setStackTrace(e.getStackTrace());
        return je;
    }
}
