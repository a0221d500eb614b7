/*
 * String constants naming audience field kinds: text, numeric, or none.
 */
package com.pridaria.interact.runtime.types;

public class AudienceFieldTypes {

	public final static String TEXT = "text";
	public final static String NUMERIC = "numeric";
	public final static String NONE = "none";
	
}
