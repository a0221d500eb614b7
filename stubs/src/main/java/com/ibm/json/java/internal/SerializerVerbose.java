// Stand-in for the JSON library's internal indenting writer (its API jar ships without it): same text as Serializer, unindented.
package com.ibm.json.java.internal;

import java.io.Writer;

public class SerializerVerbose extends Serializer {

	public SerializerVerbose(Writer writer) {
		super(writer);
	}
}
