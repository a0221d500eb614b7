/*
 * Turns a named SQL template into SQL text plus the values to bind, using FreeMarker. init loads
 * the key-to-SQL map into a TemplateLoaderImpl and stores a Configuration built on it in the
 * static cfg. getResult then renders the template for a key against an InteractSessionDataHashMap
 * that wraps the session data, and pairs the rendered text with the values that map collected.
 * init must run before getResult, since cfg starts null.
 */
package com.pridaria.interact.sqlparser.freemarkerimpl;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.OffersBySQLException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.sqlparser.IParsedResult;
import com.pridaria.interact.sqlparser.ISQLParserManager;
import com.pridaria.interact.sqlparser.ParsedResult;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Hashtable;

public class FreeMarkerManager implements ISQLParserManager {

	protected FreeMarkerManager() {
	}

	/**
	 * Returns the instance given to initializeUnitTestMode if there is one. Otherwise it lazily
	 * creates one shared instance, using double-checked locking on MUTEX.
	 */
	public static FreeMarkerManager getInstance() {
		if (null!=_testImpl) {
			return _testImpl;
		}
		
		if (_manager == null) {
			synchronized (MUTEX) {
				if (_manager == null) {
					_manager = new FreeMarkerManager();
				}
			}
		}
		return _manager;
	}

	public static void initializeUnitTestMode(FreeMarkerManager testImpl)
	{
		_testImpl = testImpl;
	}
	
	@Override
	public void init(Hashtable<String, String> misc)
			throws OffersBySQLException {
		try {

			/*
			 * Load templates into a template loader
			 */
			TemplateLoaderImpl templateLoaderImpl = new TemplateLoaderImpl();
			// Templates are loaded before the configuration is built, so a loader failure goes
			// straight to the catch and leaves the earlier cfg untouched.
			templateLoaderImpl.initialize(misc);

			/* Get a Configuration object */
			Configuration tcfg = new Configuration();

			/* Tell the freemarker engine about our template loader */
			tcfg.setTemplateLoader(templateLoaderImpl);

			tcfg.setObjectWrapper(new DefaultObjectWrapper());

			// cfg is replaced only after every setup step has succeeded; on any exception the
			// previous configuration, or null, stays in place.
			cfg = tcfg;

		} catch (Exception e) {
			// Every exception from loading or configuring is reported under the initialize error
			// code, with the cause attached.
			throw new OffersBySQLException(
					InteractErrorCode.SQL_PARSER_FAILED_TO_INITIALIZE, null, e,
					"while initializing Freemarker ");
		}
	}

	@Override
	public IParsedResult getResult(String key, IInteractSessionData sessionData)
			throws OffersBySQLException {
		// The template is looked up by the upper-cased key, so keys that differ only in case
		// resolve to the same template.
		try {
			/*
			 * Get or create a template
			 */
			Template template = cfg.getTemplate(key.toUpperCase());

			/*
			 * Set up the output stream
			 */
			StringWriter buffer = new StringWriter();

			/*
			 * Walk the SessionData - "map" the values so they are collected
			 * for binding to the statement parameters.
			 */
			InteractSessionDataHashMap data = new InteractSessionDataHashMap(
					sessionData);

			/*
			 * Process the template.
			 */
			template.process(data, buffer);

			// getValues is read after process, so the list holds what the data model collected
			// while the template rendered.
			return new ParsedResult(buffer.toString(), data.getValues());

		} catch (Exception e) {
			// Any exception is wrapped with the key as its argument. This includes a null key, a
			// missing template, or a null cfg when init has not run.
			throw new OffersBySQLException(
					InteractErrorCode.SQL_PARSER_FAILED_TO_GET_RESULT,
					new Serializable[] { key }, e,
					"while calling freemarkermanager.getResult");
		}
	}

	private static InteractLogger _logger = InteractLogger
			.getLogger(FreeMarkerManager.class);

	/**
	 * Static, so every instance, including a unit-test one, shares the configuration set by the
	 * last successful init.
	 */
	private static Configuration cfg;

	private static FreeMarkerManager _testImpl = null;
	private static FreeMarkerManager _manager = null;
	private static Object MUTEX = new Object();

}
