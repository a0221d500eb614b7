/*
 * Customer record holding ID, name and age, set once at construction, plus email and address lists
 * that start empty and grow through the add methods.
 */
package com.pridaria.interact.samples.externalcallout;

import java.util.ArrayList;
import java.util.List;

public class CustomerRecord {

	private Double id;
	private String name;
	private Double age;
	private List<String> emailList;
	private List<CustomerAddressRecord> addressList;

	public CustomerRecord(Double id, String name, Double age) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.emailList = new ArrayList<String>();
		this.addressList = new ArrayList<CustomerAddressRecord>();
	}
	
	public void addEmail(String email) {
		this.emailList.add(email);
	}

	/**
	 * Wraps the pair in a new CustomerAddressRecord; duplicates are kept.
	 */
	public void addAddress(Double addressId, String address) {
		this.addressList.add( new CustomerAddressRecord(addressId, address) );
	}

	public Double getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Double getAge() {
		return age;
	}

	/**
	 * Returns the live list, so callers' changes alter this record.
	 */
	public List<String> getEmailList() {
		return emailList;
	}

	public List<CustomerAddressRecord> getAddressList() {
		return addressList;
	}

}
