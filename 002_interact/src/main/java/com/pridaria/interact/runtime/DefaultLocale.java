/*
 * Works out the server runtime's default locale from the preferences of a user named in the
 * runtime configuration, and falls back to the JVM default locale when that lookup fails or gives
 * no locale. The locale and user name sit in static fields: initialize sets them, getLocale reads
 * the locale, and getDBAccess reuses the user name.
 */
package com.pridaria.interact.runtime;

import com.unica.manager.security.AffiniumUser;
import com.unica.manager.security.BaseSecurityManager;
import com.unica.manager.web.auth.data.USMDBAccess;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Locale;

/**
 * <pre>Gets the locale via the AffiniumUser object in a given interact user</pre>
 */
public class DefaultLocale 
{
	public static final String APP_DEFAULT_LOCALE_KEY = "appDefaultLocale";
	
	/**
	 * Starts as the JVM default, so getLocale returns that until initialize has replaced it.
	 */
	private static Locale  _locale		= Locale.getDefault();
	/**
	 * Stays null until initialize runs, and getDBAccess passes it on unchanged.
	 */
	private static String  _userName	= null;
	private static InteractLogger _logger = InteractLogger.getLogger(DefaultLocale.class);
	
    private static DefaultLocale _defaultLocale = null;
    
    //singleton constructor
    private DefaultLocale()
    {
    }
    
    public static DefaultLocale getInstance()
    {
        // Built on the first call; later calls return the same object.
        if(_defaultLocale == null)
        {
            _defaultLocale = new DefaultLocale();
        }
        return _defaultLocale;
    }

    public void initialize()
    {
    	_userName = ConfigurationManager.getInstance().getRuntimeBean().getAsmUserForDefaultLocale();
    	_logger.debug("Getting locale user preference for user: " + _userName);
    	
    	try 
    	{
			AffiniumUser affiniumUser = BaseSecurityManager.getInstance().createAffiniumUser(_userName);
			// Preferences are loaded only when not yet initialized, so the locale read below comes
			// from populated data.
			if (!affiniumUser.isUserPreferencesInitialized()) 
			{
				affiniumUser.populateUserPreferences();
			}

			_locale = affiniumUser.getUserLocale();
			if(_locale == null) 
			{
		    	_logger.debug("Could not obtain valid local from affinium user:" + _userName);
				_locale = Locale.getDefault();
		    	_logger.debug("Relying on system default locale instead:" + _locale.toString());
			}
		} 
    	catch(Exception e) 
		{
			// Any exception in the lookup resets the locale to the JVM default, but the user name
			// read above stays set.
			_logger.warn("Error trying to initialize user preferences for user: " + _userName  +  " Exception:", e);
			_logger.warn("Using system default locale due to the previous error");
			_locale = Locale.getDefault();
		}
    	
    	_logger.debug("Using default locale: " + _locale.toString());
    }
    
    /**
     * @return
     * Returns the default locale for the server runtime 
     * if it failed to retrieve information from the ASM database,
     * then it will return the system default 
     */
    public Locale getLocale()
    {
    	return _locale;
    }
    
	public USMDBAccess getDBAccess(String datasourceName) throws Exception 
	{
		// Uses the user name stored by initialize, so call initialize first.
		return BaseSecurityManager.getInstance().getDbAccess(_userName, datasourceName);
	}
    
}
