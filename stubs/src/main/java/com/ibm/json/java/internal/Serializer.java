// Stand-in for the JSON library's internal writer (its API jar on Maven Central ships without it): compact JSON text.
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/** Writes JSONObject, JSONArray, strings, numbers, booleans and null as JSON text. */
public class Serializer {

	private final Writer writer;

	public Serializer(Writer writer) {
		this.writer = writer;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public Serializer writeObject(JSONObject object) throws IOException {
		return writeMap(object);
	}

	public Serializer writeArray(JSONArray array) throws IOException {
		return writeList(array);
	}

	@SuppressWarnings("rawtypes")
	private Serializer writeMap(Map map) throws IOException {
		writer.write('{');
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			writeString(String.valueOf(e.getKey()));
			writer.write(':');
			writeValue(e.getValue());
			if (it.hasNext()) {
				writer.write(',');
			}
		}
		writer.write('}');
		return this;
	}

	@SuppressWarnings("rawtypes")
	private Serializer writeList(List list) throws IOException {
		writer.write('[');
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				writer.write(',');
			}
			writeValue(list.get(i));
		}
		writer.write(']');
		return this;
	}

	@SuppressWarnings("rawtypes")
	private void writeValue(Object value) throws IOException {
		if (value == null) {
			writer.write("null");
		} else if (value instanceof Map) {
			writeMap((Map) value);
		} else if (value instanceof List) {
			writeList((List) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			writer.write(value.toString());
		} else {
			writeString(value.toString());
		}
	}

	private void writeString(String s) throws IOException {
		writer.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': writer.write("\\\""); break;
			case '\\': writer.write("\\\\"); break;
			case '\n': writer.write("\\n"); break;
			case '\r': writer.write("\\r"); break;
			case '\t': writer.write("\\t"); break;
			default:
				if (c < 0x20) {
					writer.write(String.format("\\u%04x", (int) c));
				} else {
					writer.write(c);
				}
			}
		}
		writer.write('"');
	}
}
