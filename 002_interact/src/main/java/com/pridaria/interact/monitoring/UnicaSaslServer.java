/*
 * Server side of the single-step UNICA_SASL exchange. It splits the client's response into a user
 * name and a password, checks them with PlatformAuthenticator, and completes with no challenge and
 * no security layer.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.util.PlatformAuthenticator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class UnicaSaslServer implements SaslServer {
    private String username;
    private boolean completed = false;
    @Override
    public void dispose() throws SaslException {
        // do nothing
    }

    /**
     * Callable only once. completed is set before authentication, so a failed attempt cannot be
     * retried on the same instance.
     */
    public final byte[] evaluateResponse(byte[] response) throws SaslException {
        if (completed)
            throw new SaslException("Already completed");
        if (response == null || response.length == 0)
            throw new SaslException("Empty response");
        completed = true;

        String password = null;
        
        // Splits at the first zero byte: the bytes before it form the user name and the bytes
        // after it the password, both decoded as UTF-8.
        for (int i=0; i<response.length; i++)
        {
            if (response[i] == 0) // UTF8NUL
            {
                try {
                    username = new String(response, 0, i, "UTF8");   // user name
                    password = new String(response, i+1, response.length-i-1, "UTF8"); // passwd
                } catch (UnsupportedEncodingException e) {
                    throw new SaslException("Unsupported encoding method", e);
                }
                break;
            }
        }
        boolean authResp = false;
        try
        {
        	authResp = PlatformAuthenticator.authenticate(username, password);
        }
        catch (Exception e)
        {
        	throw new SaslException("Error authenticating with Affinium Manager", e);
        }
        finally
        {
        	// Runs whether authentication succeeded, failed or threw. It wipes the response buffer
        	// and drops the password reference.
        	password = null;
        	if (response != null)
        		Arrays.fill(response, (byte)0);
        }
        
        if (!authResp)
        	throw new SaslException("Invalid user name / password!");
        // Null means there is no further challenge and the exchange is finished.
        return null;
    }
    @Override
    public String getAuthorizationID() {
        // The name parsed from the response, or null before evaluateResponse finds a separator.
        return username;
    }
    @Override
    public String getMechanismName() {
        return "UNICA_SASL";
    }
    @Override
    public Object getNegotiatedProperty(String propName) {
        if (propName.equals(Sasl.QOP))
        {
            return "auth";
        }
        return null;
    }
    @Override
    public boolean isComplete() {
        return completed;
    }
    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len)
            throws SaslException {
        throw new SaslException("No negotiated security layer");
    }
    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        throw new SaslException("No negotiated security layer");
    }

}
