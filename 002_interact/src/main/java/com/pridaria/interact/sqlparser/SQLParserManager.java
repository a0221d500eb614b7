package com.pridaria.interact.sqlparser;

import com.pridaria.interact.exceptions.OffersBySQLException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.sqlparser.freemarkerimpl.FreeMarkerManager;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Hashtable;
import java.util.Map;

/**
 * The SQLParser interface provides a way to translate from a freemarker based
 * syntax to a SQL statement and a set of ordered arguments that the SQL
 * statement's prepared statement will bind to in order.
 * 
 * 
 */
public class SQLParserManager implements ISQLParserManager {

	protected SQLParserManager() {
	}

	/**
	 * Obtain an instance of the manager
	 * 
	 * @return the singleton instance
	 */
	public static ISQLParserManager getInstance() {
		// A registered test implementation always wins over the real singleton, even after the
		// singleton has been built.
		if (null!=_testImpl) {
			return _testImpl;
		}
		
		// Double-checked creation; the field is not volatile, so a thread may see a partly
		// published object under the Java memory model.
		if (_manager == null) {
			synchronized (MUTEX) {
				if (_manager == null) {
					_manager = new SQLParserManager();
				}
			}
		}
		return _manager;
	}
	
	
	/**
	 * Passing null returns getInstance() to the normal singleton path.
	 */
	public static void initializeUnitTestMode(ISQLParserManager testImpl)
	{
		_testImpl = testImpl;
	}
	
	@Override
	public IParsedResult getResult(String key, IInteractSessionData sessionData)
			throws OffersBySQLException {
		// Calls FreeMarkerManager.getInstance() directly, so results come from the FreeMarker
		// layer and not from any ISQLParserManager test implementation registered here.
		return FreeMarkerManager.getInstance().getResult(key, sessionData);
	}

	@Override
	public void init(Hashtable<String, String> sqlMap)
			throws OffersBySQLException {
		_logger.info("Calling SQLParserManager.init()");
		
        // Debug statement block to print all SQL passed in
		if(_logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			// A null map throws NullPointerException here, but only when debug logging is on.
			for(Map.Entry<String, String> entry : sqlMap.entrySet()) {
				sb.append(" ").append(entry.getKey()).append(" = [").append(entry.getValue()).append("]");
			}
			
			_logger.debug("Passing into FreeMarkerManager:" + sb.toString());
		}
		FreeMarkerManager.getInstance().init(sqlMap);
		_logger.info("Calling SQLParserManager.init() completed");
	}

	private static InteractLogger _logger = InteractLogger
			.getLogger(SQLParserManager.class);

	private static ISQLParserManager _testImpl = null;
	private static ISQLParserManager _manager = null;
	private static Object MUTEX = new Object();
}
