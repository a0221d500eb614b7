/*
 * Holds the state that macro-language expressions are evaluated against: user variables, derived
 * fields, custom macros, audience IDs, table names, session data, real-time attributes, cell
 * information, event pattern names and eligible segment IDs. Callers fill it through the add and
 * set methods and then read it back through the getters, which hand out the live collections
 * rather than copies. Expression parsers are obtained with getJep and handed back with returnJep.
 * Which factory serves them depends on whether createJepPool has been called.
 * evaluatePersistentDerivedFields computes every persistent derived field against this same
 * context.
 */
package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.Jep;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.flowchart.CellInfo;
import com.pridaria.interact.flowchart.dataaccess.FlowchartRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.RealTimeAttribute;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class EvalContext implements IGlobalEvalContext, ILocalEvalContext
{
    private String sessionId;
    /**
     * Starts as a FlowchartRuntimeDBAccess, and setFlowchartDBAccess can replace it.
     */
    private IFlowchartDBAccess flowchartDBAccess = new FlowchartRuntimeDBAccess();
    private IRuntimeDBAccess runtimeDBAccess; // interface for interact/es specific queries to runtime db
    private List<String> availableTables = new LinkedList<String>();
    private Map<String, UserVariable> userVariables = new HashMap<String, UserVariable>();
    private Map<String, DerivedField> derivedFields = new HashMap<String, DerivedField>();
    /**
     * Holds a subset of derivedFields and is filled only by addDerivedField. Adding a persistent
     * field twice under the same name replaces the map entry but appends a second entry here.
     */
    private List<DerivedField> persistentDerivedFields = new ArrayList<DerivedField>();
    private ProcessBoxAttributeGroup inheritedAttributes = new ProcessBoxAttributeGroup();
    /**
     * Created in the constructor as a case-insensitive TreeMap. setRtAttributes stores the
     * caller's map as given, so lookups after that follow that map's own key rules.
     */
    private Map<String, RealTimeAttribute> rtAttributes;
    private List<CustomMacro> customMacros = new ArrayList<CustomMacro>();
    private List<IAudienceID> audienceIds = new ArrayList<IAudienceID>();
    private String interactionTableName;
    private List<String> outputTableNames = new LinkedList<String>();
    private IInteractSessionData sessionData;
    /**
     * A plain JepFactory until createJepPool swaps in a PoolableJepFactory.
     */
    private JepFactory jepFactory = new JepFactory();
    private Map<String, CellInfo> cellIdToNameMap = new HashMap<String, CellInfo>();
    private long icId;
    /**
     * Case-insensitive ordering means pattern names that differ only in letter case are kept once.
     */
    private Set<String> eventPatternNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Kept as a HashSet, so adding the same segment ID more than once has no further effect.
     */
    private Set<Long> eligibleSegments = new HashSet<Long>();    

    private static final InteractLogger logger = InteractLogger
			.getLogger(EvalContext.class);
    
    
    /**
     * Every new context gets its own InteractSessionData, which setSessionData can later replace.
     */
    public EvalContext() {
        super();
        sessionData = new InteractSessionData();
        rtAttributes = new TreeMap<String, RealTimeAttribute>(String.CASE_INSENSITIVE_ORDER);

    }

    public String getSessionId()
    {
       return sessionId;
    }

    public void setSessionId(String sessionId)
    {
       this.sessionId = sessionId;
    }

    public long getInteractiveChannelId() {
        return icId;
    }
    
    public void setInteractiveChannelId(long icId) {
        this.icId = icId;
    }
    
    /**
     * Both getJep and returnJep go through whichever factory is held at the time of the call.
     * Calling this between the two calls means a Jep is returned to a factory other than the one
     * that produced it.
     */
    public void createJepPool() {
        jepFactory = new PoolableJepFactory(this);
    }

    /**
	 * @return the jepFactory
	 */
	public JepFactory getJepFactory() {
		return jepFactory;
	}

	/**
	 * @param jepFactory the jepFactory to set
	 */
	public void setJepFactory(JepFactory jepFactory) {
		this.jepFactory = jepFactory;
	}

	/**
	 * Utility method for getting a jep object.
	 * @return a Jep object from the factory
	 */
	public Jep getJep(){
		// Passes this context to the factory on every request.
		return jepFactory.getJep(this);
	}

	/**
	 * Utility method to return a Jep object. If this is using a pool of jep objects it
	 * will be part of the pool again. If not, it will just be garbage collected
	 * @param jep the Jep object to give back
	 */
	public void returnJep(Jep jep){
		jepFactory.returnJep(jep);
	}
	
	/**
	 * Stores the caller's map by reference, so later addUserVariable calls write into that same
	 * map.
	 */
	public void setUserVariables(Map<String, UserVariable> userVariables)
    {
       this.userVariables = userVariables;
    }
    
    public void addUserVariable(UserVariable userVariable)
    {
    	// Keyed by name, so adding a second variable with an existing name replaces the first.
    	userVariables.put(userVariable.getName(), userVariable);
    }
    
    /**
     * An unknown name is ignored silently; no variable is created.
     */
    public void setUserVariableValue(String name, Object value){
    	UserVariable userVariable = userVariables.get(name);
    	if (null != userVariable){
    		userVariable.setValue(value);
    	}
    }

    public void addDerivedFields(Collection<DerivedField> derivedFields) {
        for(DerivedField derivedField : derivedFields) {
            addDerivedField(derivedField);
        }
    }

    public void addDerivedFields(Collection<DerivedField> derivedFields, boolean clone) {
        for(DerivedField derivedField : derivedFields) {
            addDerivedField(derivedField, clone);
        }
    }
    
    /**
     * With clone set, the field's clone() result is stored instead of the caller's object. Keyed
     * by name, so a later field with the same name replaces this one in the map.
     */
    public void addDerivedField(DerivedField derivedField, boolean clone) {
        DerivedField derivedFieldToAdd = derivedField;
        
        if (clone) {
            derivedFieldToAdd = (DerivedField) derivedField.clone();
        }
        
    	derivedFields.put(derivedFieldToAdd.getName(), derivedFieldToAdd);
    	
    	// A persistent field is left out of the persistent list when UserVariable.isUserVariable
    	// accepts its name.
    	if (derivedFieldToAdd.isPersistent() && !UserVariable.isUserVariable(derivedFieldToAdd.getName())){
    		persistentDerivedFields.add(derivedFieldToAdd);
    	}
    }
    
    public void addDerivedField(DerivedField derivedField) {
        addDerivedField(derivedField, false);
    }    
    
    /**
     * Replaces the list by reference; addCustomMacro then appends to the caller's list.
     */
    public void setCustomMacros(List<CustomMacro> customMacros) {
        this.customMacros = customMacros;
    }

    public void addCustomMacro(CustomMacro customMacro) {
        this.customMacros.add(customMacro);
    }
    
    public List<String> getOutputTableNames() {
        return outputTableNames;
    }

    public void addOutputTableName(String tableName) {
        this.outputTableNames.add(tableName);
    }
    
    public void addCellInfo(String cellId, String cellName, String cellCode) {
        cellIdToNameMap.put(cellId, new CellInfo(cellId, cellName, cellCode));
    }
    
    public CellInfo getCellInfo(String cellId) {
        return cellIdToNameMap.get(cellId);
    }
    
    public Collection<CellInfo> getAllCellInfo() {
        return cellIdToNameMap.values();
    }
    
    public void setFlowchartDBAccess(IFlowchartDBAccess flowchartDBAccess) {
    	this.flowchartDBAccess = flowchartDBAccess;
    }
    
    /**
     * Keeps the caller's list, so addAvailableTable and addAvailableTables modify it directly.
     */
    public void setAvailableTables(List<String> availableTables)
    {
       this.availableTables = availableTables;
    }
    
    public void addAvailableTable(String availableTable) {
    	this.availableTables.add(availableTable);
    }
    
    public void addAvailableTables(List<String> availableTbls) {
    	this.availableTables.addAll(availableTbls);
    }
    
    public void setInteractionTableName(String interactionTableName) {
        this.interactionTableName = interactionTableName;
    }
    
    /**
     * Keeps the caller's list; addAudienceId appends to it.
     */
    public void setAudienceIds(List<IAudienceID> audienceIds) {
        this.audienceIds = audienceIds;
    }
    
    public void addAudienceId(IAudienceID id) {
        audienceIds.add(id);
    }

    public List<IAudienceID> getAudienceIds() {
        return audienceIds;
    }

    public IFlowchartDBAccess getFlowchartDBAccess() {
        return flowchartDBAccess;
    }
    
    public List<String> getAvailableTables() {
        return availableTables;
    }
    
    public String getInteractionTableName() {
    	return interactionTableName;
    }
    
    public Map<String, UserVariable> getUserVariables()
    {
        return userVariables;
    }
    
    public DerivedField getDerivedField(String fieldName)
    {
        return derivedFields.get(fieldName);
    }

    public Map<String, DerivedField> getDerivedFields()
    {
        return derivedFields;
    }

    public List<DerivedField> getPersistentDerivedFields() {
    	return persistentDerivedFields;
    }
    
    public ProcessBoxAttributeGroup getInheritedAttributes()
    {
        return inheritedAttributes;
    }

    public void setInheritedAttributes(ProcessBoxAttributeGroup inheritedAttributes)
    {
        this.inheritedAttributes = inheritedAttributes;
    }
    
    public List<CustomMacro> getCustomMacros() {
        return customMacros;
    }
        
    public void setSessionData(IInteractSessionData sessionData) {
    	// ### - WARNING - this still allows the session data to be accessed via evalcontext and
    	// potentially violate the audience id boundary.
    	this.sessionData = sessionData;
    }
    
    /**
     * The audience ID is not used, so every audience receives the one session data object held
     * here.
     */
    public IInteractSessionData getSessionData(IAudienceID audienceId) {
    	return this.sessionData;
    }

    /**
     * Obtains real-time attributes. Provides capability to get default value of RT attribute only 
     * 
     * @return Map of real-time attributes
     */
	public Map<String, RealTimeAttribute> getRtAttributes() {
		return rtAttributes;
	}

	/**
	 * Sets real-time attributes.
	 * 
	 * @param rtAttributes
	 */
	public void setRtAttributes(Map<String, RealTimeAttribute> rtAttributes) {
		this.rtAttributes = rtAttributes;
	}
		
	/**
     * Evaluate persistent derived fields to the point they can be serialized
	 * @throws SystemException 
     */
    public void evaluatePersistentDerivedFields() throws SystemException {
    	// Fields are computed against this context in the order they were added. The first
    	// SystemException is logged with the field's name and expression and then rethrown, so the
    	// fields after it are not evaluated.
    	for (DerivedField pdf : persistentDerivedFields) {
    		try {
                pdf.getValue(this);
			} catch (SystemException e) {
	            logger.error("Error occured while evaluating persistent derived field " + pdf.getName() + " with expression " + pdf.getExpr(), e);
				throw e;
			}
    	}    	
    }
    
    /**
     * Builds a multi-section dump of the context. Any exception while building is printed, and the
     * text gathered up to that point is still returned.
     */
    public String toString(){
    	StringBuffer sb = new StringBuffer();
    	try{
    		sb.append(" [User Variables]:\n");
    		for (String name : userVariables.keySet()){
    			sb.append(name + "=" + userVariables.get(name).getExpr() + "\n");
    		}
    		
    		sb.append(" [Derived Fields]:\n");
    		for (String name : derivedFields.keySet()){
    			sb.append(name + "=" + derivedFields.get(name).getExpr() + "; value=" + derivedFields.get(name).getValue()
    					+ "; persistent=" +  derivedFields.get(name).isPersistent() + "; inherited=" + derivedFields.get(name).isInherited() + "\n");
    		}

    		sb.append(" [Persistent Derived Fields]:\n");    		
    		for (DerivedField pdf : persistentDerivedFields){
    			sb.append("name=" + pdf.getExpr() + "; value=" + pdf.getValue()
    					+ "; persistent=" +  pdf.isPersistent() + "; inherited=" + pdf.isInherited() + "\n");
    		}

    		sb.append(" [Custom Macros]:\n");    		
    		for (CustomMacro customMacro : customMacros){
    			sb.append(customMacro.getName() + "=" + customMacro.getExpr() + "\n");
    		}    

    		sb.append(" [Audience Ids]:\n");    		
    		for (IAudienceID audienceId : audienceIds){
    			sb.append(audienceId.toString() + "\n");
    		}    		
    		
    		sb.append(" [Available Tables]:\n");    		
    		for (String tableName : availableTables){
    			sb.append(tableName + "\n");
    		}    

    		sb.append(" [Interaction table name]:\n");    		
    		sb.append(interactionTableName + "\n");
    		
    		sb.append(" [Output Tables]:\n");    		
    		for (String tableName : outputTableNames){
    			sb.append(tableName + "\n");
    		}

    		sb.append(" [Event Patterns]:\n");
    		for (String eventPatternName : eventPatternNames) {
    			sb.append(eventPatternName + "\n");
    		}
    		
    		sb.append(" [Real-time Attributes]:\n");
    		for (String name : rtAttributes.keySet()){
    			sb.append(name + "=" + rtAttributes.get(name).getDefaultValue() + "\n");
    		}
    		
    		sb.append("\n");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	    		
    	return sb.toString();
    }

	public IRuntimeDBAccess getRuntimeDBAccess() {
		return runtimeDBAccess;
	}

	public void setRuntimeDBAccess(IRuntimeDBAccess runtimeDBAccess) {
		this.runtimeDBAccess = runtimeDBAccess;
	}

	public Set<String> getEventPatternNames() {
		return eventPatternNames;
	}
	
	public void addEventPatternName(String patternName) {
		this.eventPatternNames.add(patternName);
	}	

	/**
	 * Empties the set in place, so views returned earlier by getEligibleSegments and getSegments
	 * show it empty as well.
	 */
	public void resetSegments() {
	    eligibleSegments.clear();
	}
	
	/**
	 * Returns the live set, which callers can change.
	 */
	public Set<Long> getEligibleSegments() {
	    return eligibleSegments;
	}

    public void addEligibleSegment(long segmentId) {
        this.eligibleSegments.add(segmentId);
    }

	/**
	 * A read-only view of the same set, so it still reflects segments added or cleared afterwards.
	 */
	public Collection<Long> getSegments() {
	    return Collections.unmodifiableCollection(eligibleSegments);
	}	
}
