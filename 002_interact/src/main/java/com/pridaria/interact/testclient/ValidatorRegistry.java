/*
 * Holds a list of validators; the list stays null until setList is called.
 */
package com.pridaria.interact.testclient;

import java.util.List;

public class ValidatorRegistry {
	private List<Validator> list=null;

	public ValidatorRegistry() {
		super();
	}

	public List<Validator> getList() {
		return list;
	}

	public void setList(List<Validator> list) {
		this.list = list;
	}
	
	
}
