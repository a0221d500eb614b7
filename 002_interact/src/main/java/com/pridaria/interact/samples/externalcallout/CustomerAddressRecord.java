/*
 * Read-only pair of an address ID and its address text, used as an element of a customer's address
 * list.
 */
package com.pridaria.interact.samples.externalcallout;

public class CustomerAddressRecord {

	private Double addressId;
	private String address;

	public CustomerAddressRecord(Double addressId, String address) {
		this.addressId = addressId;
		this.address = address;
	}
	
	public Double getAddressId() {
		return addressId;
	}

	public String getAddress() {
		return address;
	}
	
	
}
