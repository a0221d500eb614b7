// Stand-in for the JSON library's internal reader (its API jar on Maven Central ships without it): parses one JSON object.
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Reader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/** Reads a JSON object; integral numbers become Long, others Double; ordered keeps key order. */
public class Parser {

	private final Reader reader;
	private int next = -2;

	public Parser(Reader reader) {
		this.reader = reader;
	}

	public JSONObject parse() throws IOException {
		return parse(false);
	}

	public JSONObject parse(boolean ordered) throws IOException {
		if (peek() != '{') {
			throw new IOException("JSON object expected");
		}
		return (JSONObject) value(ordered);
	}

	private int peek() throws IOException {
		if (next == -2) {
			next = reader.read();
		}
		while (next == ' ' || next == '\t' || next == '\n' || next == '\r') {
			next = reader.read();
		}
		return next;
	}

	private int read() throws IOException {
		int c = next == -2 ? reader.read() : next;
		next = -2;
		return c;
	}

	private void expect(char c) throws IOException {
		if (peek() != c) {
			throw new IOException("'" + c + "' expected in JSON text");
		}
		read();
	}

	@SuppressWarnings("unchecked")
	private Object value(boolean ordered) throws IOException {
		int c = peek();
		if (c == '{') {
			read();
			JSONObject object = ordered ? new OrderedJSONObject() : new JSONObject();
			if (peek() == '}') {
				read();
				return object;
			}
			do {
				String key = string();
				expect(':');
				object.put(key, value(ordered));
			} while (peek() == ',' && read() == ',');
			expect('}');
			return object;
		}
		if (c == '[') {
			read();
			JSONArray array = new JSONArray();
			if (peek() == ']') {
				read();
				return array;
			}
			do {
				array.add(value(ordered));
			} while (peek() == ',' && read() == ',');
			expect(']');
			return array;
		}
		if (c == '"') {
			return string();
		}
		StringBuilder token = new StringBuilder();
		while (c != -1 && "{}[],: \t\r\n\"".indexOf(c) < 0) {
			token.append((char) read());
			c = peek();
		}
		String t = token.toString();
		if ("null".equals(t)) {
			return null;
		}
		if ("true".equals(t) || "false".equals(t)) {
			return Boolean.valueOf(t);
		}
		try {
			return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		} catch (NumberFormatException e) {
			throw new IOException("Unexpected JSON token: " + t);
		}
	}

	private String string() throws IOException {
		expect('"');
		StringBuilder s = new StringBuilder();
		for (int c = read(); c != '"'; c = read()) {
			if (c == -1) {
				throw new IOException("Unterminated JSON string");
			}
			if (c == '\\') {
				c = read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++) {
						hex[i] = (char) read();
					}
					c = Integer.parseInt(new String(hex), 16);
					break;
				default:
					break;
				}
			}
			s.append((char) c);
		}
		return s.toString();
	}
}
