/*
 * Client side of a single-step SASL exchange. It collects an id and a password through callbacks,
 * sends them once as one message, then reports completion; no security layer is negotiated.
 */
package com.pridaria.interact.monitoring;

import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public class UnicaSaslClient implements SaslClient {
    private String authId;
    private char[] password;
    private boolean completed = false;
	public UnicaSaslClient() {
	}
	
	/**
	 * Both values are requested in a single handle call. Any handler failure becomes a
	 * SaslException carrying only the original message.
	 */
	public UnicaSaslClient(CallbackHandler handler) throws SaslException {
	    String userPrompt = "PLAIN authentication id: ";
	    String pwPrompt = "PLAIN password: ";
	    NameCallback nameCb = new NameCallback(userPrompt);
	    PasswordCallback passwordCb = new PasswordCallback(pwPrompt, false);
	    
	    try {
	        handler.handle(new Callback[] {
	            nameCb, passwordCb
	        });
	    } catch (Exception e) {
	        throw new SaslException(e.getMessage());
	    }
	    authId = nameCb.getName();
	    password = passwordCb.getPassword();
	}
	
    /**
     * Overwrites the password characters with zeros and drops the reference, so it has to come
     * after evaluateChallenge.
     */
    public void dispose() throws SaslException {
        clearPassword();
    }
    /**
     * Works in one step: the first call builds the response and any later call throws. For id op
     * and password xy the result is five bytes: o, p, a zero byte, x, y.
     */
    public final byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if(completed)
            throw new SaslException("Already completed");
        completed=true;
        
        // response is the authentication id, a NUL byte, then the password
        byte[] authIdBytes = authId.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = new String(password).getBytes(StandardCharsets.UTF_8);
        
        byte[] response = new byte[authIdBytes.length+passwordBytes.length+1];
        int count = 0;
        for (byte b:authIdBytes)
            response[count++] = b;
        
        response[count++] = 0;
        
        for (byte b: passwordBytes)
            response[count++] = b;
        
        return response;
    }
    public String getMechanismName() {
        return "UNICA_SASL";
    }
    /**
     * Reports auth quality of protection only, matching wrap and unwrap, which always refuse.
     */
    public Object getNegotiatedProperty(String propName) {
        if (propName.equals(Sasl.QOP))
        {
            return "auth";
        }
        return null;
    }
    /**
     * True, so the response is produced at the start of the exchange without waiting for a server
     * challenge.
     */
    public boolean hasInitialResponse() {
        return true;
    }
    public boolean isComplete() {
        return completed;
    }
    public byte[] unwrap(byte[] incoming, int offset, int len)
            throws SaslException {
        throw new SaslException("No negotiated security layer");
    }
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {

        throw new SaslException("No negotiated security layer");
    }
    private void clearPassword()
    {
        if (password != null)
        {
            for (int i=0; i<password.length; i++)
                password[i] = (char)0;
        }
        password = null;
    }
}
