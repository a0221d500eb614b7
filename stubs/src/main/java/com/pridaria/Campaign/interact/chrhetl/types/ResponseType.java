// Stand-in for the design-time product's response types (not in this tree).
package com.pridaria.Campaign.interact.chrhetl.types;

/**
 * Kind of a logged response. The ordinal is what is stored: 1 accept, 2 reject, 0 for a response
 * that is neither (the same numbers as the runtime's response type code actions).
 */
public enum ResponseType {
	Other, Accept, Reject
}
