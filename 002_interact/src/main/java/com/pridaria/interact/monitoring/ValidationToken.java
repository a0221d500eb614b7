package com.pridaria.interact.monitoring;

/**
 * Token for a single JMX output message, valid until its expiry time
 */
public class ValidationToken
{
    /** Multiplier applied to the base time to compute the token lifetime */
    private static final float tokenLifeFactor;
    /**
     * Read once at class load. A missing or unparseable value leaves 0, which the rule below
     * raises to 1.1.
     */
    static
    {
        String tokenLifeFactorStr = System.getProperty("com.ibm.interact.monitor.tokenLifeFactor");
        float factor = 0;
        if (tokenLifeFactorStr != null)
        {
            try
            {
                factor = Float.parseFloat(tokenLifeFactorStr);
            }
            catch (NumberFormatException ex)
            {
            }
        }
        
        // default to 1.1 and do not allow values below it, so the token lives
        // at least 10% longer than the base time
        if (factor <= 1.1)
            factor = (float)1.1;
        tokenLifeFactor = factor;
    }

    private final long expireTime;
    private final int token;

    public ValidationToken(int token, int baseTime)
    {
        // baseTime is in milliseconds. With baseTime 60000 and factor 1.1, the token expires 66000
        // ms after creation.
        expireTime = System.currentTimeMillis() + (long)(tokenLifeFactor * baseTime);
        this.token = token;
    }
    
    /**
     * The token must match, and the expiry instant itself still counts as valid.
     */
    public boolean isValid(int requestToken)
    {
        if (requestToken != token)
            return false;
        
        return System.currentTimeMillis() <= expireTime;
    }
    
    public String getToken()
    {
        return Integer.toString(token);
    }
}
