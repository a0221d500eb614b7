/*
 * Runs each single-call service operation by wrapping its arguments in a one-command batch and
 * passing it to a new InteractServiceWorker. The caller gets back the first response, or, when the
 * batch returns none, a response that carries only the batch status. postEvent, setAudience and
 * startSession first call validatingParameters on their parameters. A non-null result there is an
 * error response and is returned without running anything. Pairs are then converted to
 * NameValuePairImpl by changeParameterType before they are attached. The allowed-type set is
 * static, filled once when the class loads, and only read after that.
 */
package com.pridaria.interact.api;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.runtime.ReservedParameters;

import java.io.Serializable;
import java.util.HashSet;

/**
 * InteractServiceImpl implements the InteractService interface.
 */
public class InteractServiceImpl implements InteractService
{
    /**
     * Matching is exact and case-sensitive because HashSet.contains uses equals, so a pair typed
     * "Numeric" is rejected here.
     */
    private static HashSet<String> validNVPTypes = new HashSet<String>();

    static
    {
        validNVPTypes.add("string");
        validNVPTypes.add("numeric");
        validNVPTypes.add("datetime");
    }

    /**
     * @see InteractService#executeBatch(java.lang.String, com.pridaria.interact.api.Command[])
     */
    @Override
    public BatchResponse executeBatch(String sessionID, Command[] commands)
    {
        // A new worker is created on each call, so calls share no worker state.
        InteractServiceWorker worker = new InteractServiceWorker();
        return worker.executeBatch(sessionID, commands);
    }

    /**
     * Execute the command.
     *
     * @param sessionID
     * @param cmd
     * @return the response
     */
    private Response executeCommand(String sessionID, Command cmd)
    {
        // A batch of one lets single calls reuse the batch path of the worker.
        Command[] commands = new Command[1];
        commands[0] = cmd;
        BatchResponse bResp = new InteractServiceWorker().executeBatch(sessionID, commands);

        Response[] respAry = bResp.getResponses();
        // With no per-command response, the batch-level status is copied into a new response so
        // the caller still gets a status code.
        if (respAry == null || respAry.length == 0)
        {
            ResponseImpl resp = new ResponseImpl();
            resp.setStatusCode(bResp.getBatchStatusCode());
            return resp;
        }
        return respAry[0];
    }

    /**
     * @see com.pridaria.interact.api.InteractService#getVersion()
     */
    @Override
    public Response getVersion()
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getVersion");

        // Getting the version needs no session, so null is passed as the session ID.
        return executeCommand(null, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#endSession(java.lang.String)
     */
    @Override
    public Response endSession(String sessionID)
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("endSession");

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#getOffers(java.lang.String, java.lang.String, int)
     */
    @Override
    public Response getOffers(String sessionID, String iPoint, int numberRequested)
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffers");
        cmd.setInteractionPoint(iPoint);
        cmd.setNumberRequested(numberRequested);

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#getOffersForMultipleInteractionPoints(java.lang.String, com.pridaria.interact.api.GetOfferRequest[])
     */
    @Override
    public Response getOffersForMultipleInteractionPoints(String sessionID, GetOfferRequest[] requests)
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffersForMultipleInteractionPoints");
        cmd.setGetOfferRequests(requests);

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#getProfile(java.lang.String)
     */
    @Override
    public Response getProfile(String sessionID)
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("getProfile");

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#postEvent(java.lang.String, java.lang.String, com.pridaria.interact.api.NameValuePair[])
     */
    @Override
    public Response postEvent(String sessionID, String eventName, NameValuePair[] parameters)
    {
        // Validation runs before the command is built; any non-null result is already a complete
        // error response.
        Response res = validatingParameters(sessionID, parameters);
        if (null != res) {
            return res;
        }

        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("postEvent");
        cmd.setEvent(eventName);
        // Converted pairs are attached rather than the caller's array, so pairs of other
        // NameValuePair types reach the worker as NameValuePairImpl.
        cmd.setEventParameters(changeParameterType(parameters));

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#setDebug(java.lang.String, boolean)
     */
    @Override
    public Response setDebug(String sessionID, boolean debug)
    {
        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("setDebug");
        cmd.setDebug(debug);

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#setAudience(java.lang.String, com.pridaria.interact.api.NameValuePair[], java.lang.String, com.pridaria.interact.api.NameValuePair[])
     */
    @Override
    public Response setAudience(
            String sessionID, NameValuePair[] audienceID, String audienceLevel, NameValuePair[] parameters)
    {
        // Only the parameters array is validated; audienceID goes straight to conversion.
        Response res = validatingParameters(sessionID, parameters);
        if (null != res) {
            return res;
        }

        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("setAudience");
        cmd.setAudienceLevel(audienceLevel);
        cmd.setAudienceID(changeParameterType(audienceID));
        cmd.setEventParameters(changeParameterType(parameters));

        return executeCommand(sessionID, cmd);
    }

    /**
     * @see com.pridaria.interact.api.InteractService#startSession(java.lang.String, java.lang.String, com.pridaria.interact.api.NameValuePair[], java.lang.String, com.pridaria.interact.api.NameValuePair[], boolean, boolean)
     */
    @Override
    public Response startSession(String sessionID, String interactiveChannel,
            NameValuePair[] audienceID, String audienceLevel, NameValuePair[] parameters, boolean relyOnExistingSession,
            boolean debug)
    {
        Response res = validatingParameters(sessionID, parameters);
        if (null != res) {
            return res;
        }

        CommandImpl cmd = new CommandImpl();
        cmd.setMethodIdentifier("startSession");
        cmd.setInteractiveChannel(interactiveChannel);
        cmd.setAudienceLevel(audienceLevel);
        cmd.setAudienceID(changeParameterType(audienceID));
        cmd.setEventParameters(changeParameterType(parameters));
        cmd.setRelyOnExistingSession(relyOnExistingSession);
        cmd.setDebug(debug);

        return executeCommand(sessionID, cmd);
    }


    /* Check whether parameters are valid or not. */
    public Response validatingParameters (String sessionID, NameValuePair[] parameters) {
        try
        {
            // The type-name check runs first. A non-empty result lists the offending positions and
            // types and is thrown as a SystemException, so the second catch builds the response.
            String invalidNVPType = isParameterListValid(parameters);
            if (!invalidNVPType.equals("")) 
            {
                Serializable[] args = {invalidNVPType};
                throw new SystemException(InteractErrorCode.NAME_VALUE_PAIR_HAS_INVALID_DATA_TYPE, args);
            }

            // Reached only when every declared type is one of the allowed names; it throws
            // InvalidInputDataException on a conflict with a reserved parameter.
            validateBuiltInParameters(parameters);

        } catch (InvalidInputDataException ie) {
            // A built-in type conflict becomes an error response whose message and detail both
            // hold the exception text.
            ResponseImpl res = new ResponseImpl();
            res.setStatusCode(Response.STATUS_ERROR);

            AdvisoryMessageImpl advisoryMsg = new AdvisoryMessageImpl();
            advisoryMsg.setStatusLevel(Response.STATUS_ERROR);
            advisoryMsg.setMessageCode(AdvisoryMessageCodes.INVALID_BUILDT_IN_PARAMETER_TYPE);
            advisoryMsg.setMessage(ie.getMessage());
            advisoryMsg.setDetailMessage(ie.getMessage());

            AdvisoryMessage[] advisoryMsgs = new AdvisoryMessage[1];
            advisoryMsgs[0] = advisoryMsg;

            res.setAdvisoryMessages(advisoryMsgs);

            return res;
        } catch (SystemException se) {
            // An unknown type name becomes an error response whose message is built from the
            // session ID and whose detail holds the text listing the bad types.
            ResponseImpl res = new ResponseImpl();
            res.setStatusCode(Response.STATUS_ERROR);
            String message = AdvisoryMessageCodesUtil.createMsg(
                    AdvisoryMessageCodes.ERROR_TRYING_TO_POST_EVENT_PARAMETERS, sessionID);

            AdvisoryMessageImpl advisoryMsg = new AdvisoryMessageImpl();
            advisoryMsg.setMessage(message);
            advisoryMsg.setStatusLevel(Response.STATUS_ERROR);
            advisoryMsg.setMessageCode(AdvisoryMessageCodes.ERROR_TRYING_TO_POST_EVENT_PARAMETERS);
            advisoryMsg.setDetailMessage(se.getMessage());

            AdvisoryMessage[] advisoryMsgs = new AdvisoryMessage[1];
            advisoryMsgs[0] = advisoryMsg;

            res.setAdvisoryMessages(advisoryMsgs);

            return res;

        }

        // null means every check passed, and callers take it as the signal to go on building the
        // command.
        return null;

    }


    /*  Validates the built-in parameters: checks that each value's data type
         matches the type Interact expects for that parameter.
    */
    public void validateBuiltInParameters (NameValuePair[] parameters) throws InvalidInputDataException {
        // A null array has nothing to check and passes.
        if(parameters == null )
        {
            return;
        }
        String expectedParamType = null;
        for (int j = 0; j < parameters.length; j++) 
        {
            // An empty-string result means the pair passes; any other result is treated as the
            // expected type and goes into the error message.
            expectedParamType = ReservedParameters.validateBuiltInParameters(
                parameters[j].getName(), parameters[j].getValueDataType());

            if (! "".equals(expectedParamType))
            {
                String errorMessage = AdvisoryMessageCodesUtil.createMsg(
                    AdvisoryMessageCodes.INVALID_BUILDT_IN_PARAMETER_TYPE, parameters[j].getName(), 
                        expectedParamType, parameters[j].getValueDataType());
                // The first conflicting pair ends the loop, so later pairs are not checked.
                throw new InvalidInputDataException(errorMessage);
            }
        }
    }




    /**
     * Convert a NameValuePair[] to a NameValuePairImpl[].
     *
     * @param parameters
     * @return the NameValuePairImpl array
     */
    private NameValuePairImpl[] changeParameterType(NameValuePair[] parameters)
    {
        // A null array stays null, so the command gets no array rather than an empty one.
        if (parameters == null)
        {
            return null;
        }

        NameValuePairImpl[] paramImpls = new NameValuePairImpl[parameters.length];
        for (int idx = 0; idx < parameters.length; idx++)
        {
            NameValuePair nvp = parameters[idx];
            // Pairs that are already implementation objects are stored by reference, not rebuilt.
            if (nvp instanceof NameValuePairImpl)
            {
                paramImpls[idx] = (NameValuePairImpl)nvp;
            }
            else
            {
                Object nvpValue = null;
                try
                {
                    // If reading the value fails, the value stays null and the pair is still built
                    // with its name and declared type.
                    nvpValue = NVPUtil.getValue(nvp);
                }
                catch (Exception e)
                {
                    // Ignore exception
                }

                NameValuePairImpl nvpImpl = new NameValuePairImpl(nvp.getName(), nvp.getValueDataType(), nvpValue);
                paramImpls[idx] = nvpImpl;
            }
        }
        return paramImpls;
    }

    /**
     * Utility funcation to validate the name value pairs passed in the command.
     *
     * @param parameters
     * @return the invalid NV pair types, or an empty string if all are valid
     */
    private static String isParameterListValid(NameValuePair[] parameters)
    {
        // A null array is reported as valid.
        if (parameters == null)
        {
            return "";
        }

        StringBuilder invalidNVPTypes = new StringBuilder();
        int endIndex = 0;

        for (int i = 0; i < parameters.length; i++)
        {
            // A null data type is not in the set, so it is reported as "null". Positions count
            // from 1: types {"string","bool","date"} give "Parameter 2:bool, Parameter 3:date, "
            // before trimming.
            if (!validNVPTypes.contains(parameters[i].getValueDataType()))
            {
                invalidNVPTypes.append("Parameter " + (i +1) + ":");
                invalidNVPTypes.append(parameters[i].getValueDataType());
                invalidNVPTypes.append(", ");
            }
        }

        // The last two characters are the trailing ", " from the final append; cutting them turns
        // the example into "Parameter 2:bool, Parameter 3:date". An empty builder keeps end index
        // 0 and gives "".
        endIndex = (invalidNVPTypes.length() == 0) ? 0 : invalidNVPTypes.length() - 2;

        return invalidNVPTypes.substring(0, endIndex).toString();
    }
 
}
