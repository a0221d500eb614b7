/*
 * Wraps an offer's deployed attribute values and their definitions, indexing them by attribute id
 * and by definition name so optimization code can read typed values through getParameterNames and
 * getValue. The constructor resolves each value once via getDepOfferAttributeValue, so the name
 * map is a snapshot. setDepOfferAttributeValue writes into a DepOfferAttribute but does not
 * refresh an OfferAttributes already built over it. createNewInstance copies the attributes and
 * their definitions and builds a fresh instance over the copies.
 */
package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.types.OfferAttributeType;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a collection of offer attributes.
 */
public class OfferAttributes implements IOfferAttributes, Serializable {

	
	private static final long serialVersionUID = 4367050096099599883L;
	// This is a system property to turn on/off the functionality to convert from float to double. 
	private final static boolean TRY_TO_PRESERVE_INEXACT_FLOAT_VALUES = System.getProperty("tryToPreserveInexactFloatValues", "true").equalsIgnoreCase("true");
	private static InteractLogger _logger = InteractLogger.getLogger(OfferAttributes.class);

	/**
	 * Kept as passed, so getDepOfferAttributes returns null when the constructor got null, while
	 * both maps are then empty.
	 */
	private List<DepOfferAttribute> _offerAttributes;
	private Map<Long, DepOfferAttribute> _offerAttributesMap;
	/**
	 * Values here are Date, Double (possibly null) or String, chosen by the definition's type in
	 * getDepOfferAttributeValue.
	 */
	private Map<String, Object> _offerAttributesByNameMap;
	/**
	 * Must be non-null whenever the attribute list is non-null, since the constructor and
	 * createNewInstance call get on it.
	 */
	private Map<Long, DepAttributeDef> _attrMap;
	
	public OfferAttributes(List<DepOfferAttribute> attrs,  Map<Long, DepAttributeDef> attrMap)
	{
		_offerAttributes = attrs;
		_attrMap= attrMap;
		if(_offerAttributes != null) {
			_offerAttributesMap = new HashMap<Long, DepOfferAttribute>(attrs.size());
			_offerAttributesByNameMap = new HashMap<String, Object>(attrs.size());
			// Later entries with the same id, or definitions with the same name, replace earlier
			// ones in the maps, while the list keeps all of them.
			for(DepOfferAttribute offerAttr: _offerAttributes) {
				Long attributeId = offerAttr.getAttributeId();
				_offerAttributesMap.put(attributeId, offerAttr);
				DepAttributeDef attr = attrMap.get(attributeId);
				if(attr != null) {
					// TemplateAttribute name may not be set; fill it in from the attribute definition.
					if(offerAttr.getTemplateAttribute() != null && offerAttr.getTemplateAttribute().getName() == null) {
						offerAttr.getTemplateAttribute().setName(attr.getName());
					}
					_offerAttributesByNameMap.put(attr.getName(), getDepOfferAttributeValue(offerAttr, attr));
				}
				else {
					// Attributes without a definition stay in the list and the id map but get no
					// name entry, so getValue cannot see them.
					_logger.error("Cannot find the definition for offer attribute " + attributeId + " (" + (offerAttr.getTemplateAttribute() == null ? null : offerAttr.getTemplateAttribute().getName()) + ")");
				}
			}
		}
		else {
			_offerAttributesMap = new HashMap<Long, DepOfferAttribute>();
			_offerAttributesByNameMap = new HashMap<String, Object>();
		}
	}
	
	@Override
	public Set<String> getParameterNames() {
		return _offerAttributesByNameMap.keySet();
	}

	@Override
	public Object getValue(String parameterName) {
		return _offerAttributesByNameMap.get(parameterName);
	}
	
	public List<DepOfferAttribute> getDepOfferAttributes() {
		return _offerAttributes;
	}
	
	public DepOfferAttribute getOfferAttribute (long attributeId) {
		return _offerAttributesMap.get(attributeId);
	}
	
	public static Object getDepOfferAttributeValue( DepOfferAttribute offerAttr, DepAttributeDef attr)
	{
		Object retVal;
    	int attrType = attr.getAttributeType();
    	if( attrType == OfferAttributeType.Datetime.ordinal())
    	{
    		retVal = offerAttr.getDatetimeValue();
    	}
    	else if ( attrType == OfferAttributeType.Number.ordinal() || attrType == OfferAttributeType.Currency.ordinal()) {
    		// Currency is number now
    		Object numVal = null;
    		if(TRY_TO_PRESERVE_INEXACT_FLOAT_VALUES)
    		{
    			try {
    				// Going through the float's shortest decimal text keeps the value as entered:
    				// 0.1f becomes 0.1, where plain widening would give 0.10000000149011612. A
    				// parse failure is logged and leaves the value null.
    				numVal = Double.parseDouble(Float.toString(offerAttr.getNumberValue()));
    			} catch (NumberFormatException e) {
    				_logger.error("Custom offer attribute value " + offerAttr.getNumberValue() + " is not a parsible numeric value.");
    			}
    		} else {
    			numVal = new Double(offerAttr.getNumberValue());
    		}
    		retVal = numVal;
    	}
    	else { // assumed to be a string type
    		retVal = offerAttr.getStringValue();
    	}
    	return retVal;
	}
	
	public static void  setDepOfferAttributeValue ( DepOfferAttribute offerAttr, DepAttributeDef attr, Object rawValue)
	{
		// Get a non-collection value if the value is actually a collection with a single object
		int attrType = attr.getAttributeType();
		Object value = null;
		// A non-empty collection is reduced to its first element in iteration order; an empty one
		// becomes null and so clears all three slots below.
		if ( rawValue instanceof Collection) {
			Collection<Object> valCol = (Collection<Object>)rawValue;
			if(!valCol.isEmpty()) {
				value = ((Collection<Object>)rawValue).iterator().next();
			}
		} else {
			value = rawValue;
		}
		// Each matched branch sets its own slot and resets the other two, the string and date to
		// null and the number to Float.MIN_VALUE. Numbers are narrowed with floatValue, so a
		// Double 0.1 is stored as 0.1f.
		if ( attrType == OfferAttributeType.Datetime.ordinal() && ( value instanceof CampaignDate || value instanceof Date))
		{
			if ( value instanceof CampaignDate) value = ((CampaignDate)value).getDate();
			offerAttr.setDatetimeValue((Date)value);
			offerAttr.setStringValue(null);
			offerAttr.setNumberValue(Float.MIN_VALUE);
		}
		else if ( ( attrType == OfferAttributeType.Number.ordinal() || attrType == OfferAttributeType.Currency.ordinal()) && value instanceof Number)
		{
			// Currency is number now 
			offerAttr.setNumberValue(((Number)value).floatValue());
			offerAttr.setStringValue(null);
			offerAttr.setDatetimeValue(null);
		}
		else if ( attrType == OfferAttributeType.String.ordinal() && value instanceof CharSequence)
		{
			offerAttr.setStringValue(String.valueOf(value));
			offerAttr.setNumberValue(Float.MIN_VALUE);
			offerAttr.setDatetimeValue(null);
		}
		else 
		{
			// A non-null value of the wrong type is only logged and the attribute keeps its old
			// contents; only a null value resets it.
			if ( value != null ) {
				_logger.warn("Offer attribute " + attr.getName() + " is expecting a value of type " + attrType + ", but the actual value of the type of "+ (value==null? "null" : value.getClass().getName()));
			} else {
				offerAttr.setStringValue(null);
				offerAttr.setNumberValue(Float.MIN_VALUE);
				offerAttr.setDatetimeValue(null);
			}
		}
	}
	
	public OfferAttributes createNewInstance()
	{
		List<DepOfferAttribute>  depOfferAttributes = null;
		Map<Long, DepAttributeDef> attrMap = null;
		// With no attribute list, a null list and null definitions reach the constructor, which
		// then builds empty maps.
		if(_offerAttributes != null) {
			depOfferAttributes = new ArrayList<DepOfferAttribute>();
			attrMap = new HashMap<Long, DepAttributeDef>();
			for(DepOfferAttribute offerAttr: _offerAttributes) {
				// Each definition is copied and keyed by its own id, and the constructor below
				// rebuilds the id and name maps over the copies.
				depOfferAttributes.add(offerAttr.createNewInstance());
				Long attributeId = offerAttr.getAttributeId();
				DepAttributeDef attr = _attrMap.get(attributeId);
				if(attr != null) {
					attrMap.put(attr.getId(), attr.createNewInstance());
				}
				else {
					_logger.warn("Cannot find the definition for offer attribute " + offerAttr.getAttributeId());
				}
			}
		}
		OfferAttributes offerAttributes = new OfferAttributes(depOfferAttributes, attrMap);
		return offerAttributes;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" OfferAttributes [");
		// Entries follow HashMap order, which is not fixed.
		for (Map.Entry<String, Object> entry : _offerAttributesByNameMap.entrySet()) {
			sb.append(" ").append(entry.getKey()).append(":").append(entry.getValue());
		}
		sb.append("]");
    	return sb.toString();
	}
}
