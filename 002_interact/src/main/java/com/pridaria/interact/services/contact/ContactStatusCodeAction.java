/*
 * Maps action codes 0 and 1 to None and LogContact. getAction returns null for any other code.
 */
package com.pridaria.interact.services.contact;

public enum ContactStatusCodeAction {
    None(0),
    LogContact(1);

    private final int actionCode;
    
    private ContactStatusCodeAction(int actionCode) {
	this.actionCode = actionCode;
    }

    public int getActionCode() {
	return actionCode;
    }

    public static ContactStatusCodeAction getAction(int actionCode) {
	ContactStatusCodeAction categ = null;
	switch (actionCode) {
	case 0:
	    categ = None;
	    break;
	case 1:
	    categ = LogContact;
	    break;
	}
	return categ;
    }

}
