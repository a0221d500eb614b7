package com.pridaria.interact.api.activityorchestrator;

import com.ibm.interact.offerorchestration.exception.RequiredAttributeMissingException;
import com.pridaria.interact.api.NameValuePair;

/**
 * Interact inbound gateway without extra parameter validation; core logic in base class.
 *
 * 
 */
public class InteractGateway extends BaseInboundGateway
{
    //
    // Validate Start Session Parameters ...
    //
    @Override
    protected void validateStartSessionParameters(NameValuePair[] parameters) throws RequiredAttributeMissingException
    {
    }

    //
    // Validate Event Parameters Prior to Mapping ...
    //
    @Override
    protected void validateEventPreMappingParameters(String eventName, NameValuePair[] parameters) throws RequiredAttributeMissingException
    {
    }

    //
    // Validate Event Parameters Post to Mapping ...
    //
    @Override
    protected void validateEventPostMappingParameters(String eventName, NameValuePair[] parameters) throws RequiredAttributeMissingException
    {
    }
}
