/*
 * Declares the evaluation-context members that are shared across a whole interactive channel, as
 * opposed to per-evaluation state. These cover the channel ID, the interaction and output table
 * names, flowchart and runtime database access, user variables, custom macros, the Jep factory,
 * cell information, event pattern names and real-time attributes. EvalContext implements it.
 */
package com.pridaria.interact.flowchart.macrolang;

import com.pridaria.interact.flowchart.CellInfo;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.session.RealTimeAttribute;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IGlobalEvalContext
{

    public long getInteractiveChannelId();
    
    public void setInteractiveChannelId(long icId);
    
    public String getInteractionTableName();
    
    public void setInteractionTableName(String interactionTableName);
    
    public IFlowchartDBAccess getFlowchartDBAccess();
    
    public void setFlowchartDBAccess(IFlowchartDBAccess flowchartDBAccess);
    
    public IRuntimeDBAccess getRuntimeDBAccess();
    
    public void setRuntimeDBAccess(IRuntimeDBAccess runtimeDBAccess);
	
	public Map<String, UserVariable> getUserVariables();
    
    public void addUserVariable(UserVariable userVariable);
    
    /**
     * Only assigns a value to a variable that was added earlier.
     */
    public void setUserVariableValue(String name, Object value);

    public List<CustomMacro> getCustomMacros();
        
    public void addCustomMacro(CustomMacro customMacro);
    
    public List<String> getOutputTableNames();
    
    public void addOutputTableName(String tableName);
    
    /**
     * Switches the context to a pooled Jep factory. Set this up before parsers are requested so
     * they come from and go back to the same factory.
     */
    public void createJepPool();

    public JepFactory getJepFactory();
    
    public void addCellInfo(String cellId, String cellName, String cellCode);
    
    public CellInfo getCellInfo(String cellId);
    
    public Set<String> getEventPatternNames();
    
    public void addEventPatternName(String patternName);
    
    public Map<String, RealTimeAttribute> getRtAttributes();

    public void setRtAttributes(Map<String, RealTimeAttribute> rtAttributes);
}
