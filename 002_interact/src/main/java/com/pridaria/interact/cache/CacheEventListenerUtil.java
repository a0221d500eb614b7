package com.pridaria.interact.cache;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;

/**
 * This is a utility class for the cache event listener and route logging to logger.
 */
public class CacheEventListenerUtil {
    private static final InteractLogger _logger = InteractLogger.getLogger(CacheEventListenerUtil.class);

    /**
     * This method logs the cache event from caches
     *
     * @param key        key for the cache entry or collection of keys
     * @param value      value stored in the cache
     * @param action     action against the cache
     */
    static public void logCacheEvent(Object key, Object value, String action) {
        // Returns early so that no message is built when debug logging is off.
        if (!_logger.isDebugEnabled())
            return;
        StringBuilder buf = new StringBuilder();
        buf.append("Action <").append(action).append("> happend to key <").append(key).append(">");
        // A session value logs only when its own debug flag is set, whatever the logger level is;
        // any other value falls back to the logger level.
        boolean toLog = value instanceof InteractSession ? ((InteractSession) value).isDebug()
                : _logger.isDebugEnabled();
        if (toLog) {
            _logger.debug("Action <" + action + "> happened to key <" + key + ">");
        }
    }

    /**
     * Does nothing.
     *
     * @param audienceId Audience ID mapped to the InteractSession already
     * @param session    updated InteractSession to reflect the Audience ID
     */
    public static void cleanupPatternState(IAudienceID audienceId, IInteractSession session) {
        // Intentionally empty.
    }
}
