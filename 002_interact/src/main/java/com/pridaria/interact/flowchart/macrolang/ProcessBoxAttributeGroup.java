package com.pridaria.interact.flowchart.macrolang;

import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * A map of the outgoing attributes of a process box which we can pass in to other process boxes. 
 */
public class ProcessBoxAttributeGroup {

	private Map<String, DerivedField> attributes = null;

	/**
	 * Get the map of derived fields we can push to downstream process boxes. 
	 * @return a Map of attribute name to DerivedField we can push to downstream process boxes.
	 */
	public Map<String, DerivedField> getAttributes() {
		if (attributes == null) {
			return Collections.emptyMap();
		}
		return attributes;
	}
	
	/**
	 * Add a DerivedField to the list of attributes we can push downstream.
	 * Only calls addAttribute(derivedField, true)
	 * 
	 * @param derivedField the DerivedField to add
	 */
	public void addAttribute(DerivedField derivedField) {
		this.addAttribute(derivedField, true);
	}
	
	/**
	 * Add a DerivedField to the list of attributes we can push downstream.
	 * 
	 * @param attr the DerivedField to add
	 * @param overwriteWithNull if true, an existing attribute with the same name is kept when the new
	 *                            attribute has an empty value; if false, the new attribute is always stored.
	 */
	public void addAttribute(DerivedField attr, boolean overwriteWithNull) {
		if (attributes == null) {
			// The map is created on the first add. A Hashtable rejects null names and null fields.
			attributes = new Hashtable<String, DerivedField>();
		}
		String name = attr.getName();
		// With overwriteWithNull true, an existing attribute is replaced only when the new one has
		// a value. A new name, or overwriteWithNull false, always stores it.
		if(!overwriteWithNull || !attributes.containsKey(name) || !hasEmptyValue(attr)) {
			attributes.put(name, attr);
		}
	}
	
	private boolean hasEmptyValue(DerivedField attribute) {
		boolean hasEmptyValue = true;
		Object value = attribute.getValue();
		// A value that is not an ExprResult, including null, always counts as empty. An ExprResult
		// counts as non-empty when any audience has a non-null result list.
		if(value != null && value instanceof ExprResult) {
			//Look through each audience's value. If any value is non-null, the attribute is not empty
			ExprResult exprResult = (ExprResult)value;
			for(IAudienceID audienceId : exprResult.getAudienceIds()) { 
				if (exprResult.getResult(audienceId) != null) {
					hasEmptyValue = false;
				}
			}
		} 
		return hasEmptyValue;
	}

	/**
	 * Add all the attributes from ProcessBoxAttributeGroup to this one.
	 * The source group is locked while its attributes are copied.
	 * @param newAttributes the Attributes to add to this attribute group.
	 */
	public void addAll(ProcessBoxAttributeGroup newAttributes) {
		// Only the source group is locked; this group's map is not guarded while it is updated.
		synchronized(newAttributes) {
			for (DerivedField derivedField : newAttributes.getAttributes().values()) {
				// an existing value is kept when the new one is empty
				addAttribute(derivedField);
			}
		}
	}
	
}
