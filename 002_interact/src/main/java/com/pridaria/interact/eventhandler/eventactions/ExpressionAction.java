package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.macrolang.OfferInclusionRuleParserImpl;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.List;

/**
 * This action evaluates an expression and stores the result in a session field
 *
 */
public class ExpressionAction implements IEventAction
{
	private final String fieldName;
	private final String expression;
	
	/**
	 * the constructor, passing the fieldName and expression
	 * @param fieldName
	 * @param expression
	 */
	public ExpressionAction(final String fieldName, final String expression)
	{
		this.fieldName = fieldName;
		this.expression = expression;
	} // ExpressionAction()
	
	/**
	 * @see com.pridaria.interact.eventhandler.eventactions.IEventAction#getName()
	 */
	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}
	
	@Override
	public Object invoke(EventHandlingContext context) throws SystemException
	{
		IInteractSession session = context.getSession();
		IInteractSessionData sessionData = session.getSessionData();
		//get interactive channel ID from session data
		long icId = ((Double) sessionData.getValue("UACIInteractiveChannelID")).longValue();
		
		//get deployment cache for the interactive channel ID
		DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(icId);
		
		OfferInclusionRuleParserImpl parser = (OfferInclusionRuleParserImpl) OfferInclusionRuleParserImpl.getInstance();
		
		try
		{
			String audienceLevel = session.getAudienceId().getAudienceLevel();
			TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceLevel);
			
			// The whole result list is stored in the field, even when it holds a single value.
			List<Object> retVal = parser.evaluateExpr(expression, session.getAudienceId(), tableMappingInfo, null, sessionData);
			
			// Set to session data with field name
			sessionData.setValue(fieldName, retVal);
			
			return null;
		}
		catch(SystemException e)
		{
			// The error is rethrown with the same code, arguments and cause, adding the expression
			// and field name to the message.
			throw new SystemException(e.getErrorCodeWithBundle(), e.getSerializableArguments(), e.getCause(), "Error assigning the result of expression <"+expression+"> to session field <"+fieldName+">");						
		}


	}
	
    @Override
    public String toString()
    {
        return "ExpressionAction [fieldName=" + fieldName + ", expression=" + expression + "]";
    }
	
} // class ExpressionAction
