/*
 * Contract for callout plugins: getValue returns strings for one audience ID, and
 * getNumberOfArguments fixes the argument count checked before each call.
 */
package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.util.IParameterizableCallout;

import java.util.List;
import java.util.Map;

public interface IAffiniumExternalCallout extends IParameterizableCallout {

    public List<String> getValue(AudienceId customerInstanceId, Map<String, String> configurationSettings, Object ... arguments) throws CalloutException;
    
    public int getNumberOfArguments(); 
}
