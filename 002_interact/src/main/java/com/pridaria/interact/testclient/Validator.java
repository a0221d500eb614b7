/*
 * Something that can report its status as a text buffer.
 */
package com.pridaria.interact.testclient;

public interface Validator {
	
	public StringBuilder getStatus();

}
