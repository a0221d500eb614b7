/*
 * Contract for a local evaluation context that holds DerivedField entries, lists available table
 * names, and exposes inherited process box attributes.
 */
package com.pridaria.interact.flowchart.macrolang;

import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ILocalEvalContext {
	List<DerivedField> getPersistentDerivedFields();
	
	List<String> getAvailableTables();

	Map<String, DerivedField> getDerivedFields();

	/**
	 * The boolean overloads take an extra flag; what each overload without it assumes is left to
	 * the implementing class.
	 */
	void addDerivedFields(Collection<DerivedField> derivedFields);
	
	void addDerivedFields(Collection<DerivedField> derivedFields, boolean toBeSaved);

	void addDerivedField(DerivedField derivedField);
	
	void addDerivedField(DerivedField derivedField, boolean saved);

	DerivedField getDerivedField(String derivedFieldName);

	ProcessBoxAttributeGroup getInheritedAttributes();

}
