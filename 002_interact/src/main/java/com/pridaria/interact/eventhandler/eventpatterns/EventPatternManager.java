/*
 * Computes, for a newly deployed pattern definition, when it last changed and since when its
 * accumulated state stays valid, by comparing it with the active cached deployment and the history
 * read through the DAO, then persisting the result. One instance, created when the class loads,
 * holds the system-table data source settings and the DAO built in its constructor.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.EventPatternDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.util.DateUtil;

import java.util.List;

public class EventPatternManager {

	private static InteractLogger logger = InteractLogger.getLogger(EventPatternManager.class);

	private static EventPatternManager _instance = new EventPatternManager();
	public static EventPatternManager getInstance(){
		return _instance;
	}
	private DataSourceConfig dsConfig;
	private EventPatternDAO dao;

	private EventPatternManager(){
		dsConfig = getDataSourceConfig();
		dao = DAOFactory.getEventPatternDAO();
	}

	private DataSourceConfig getDataSourceConfig(){
		com.pridaria.interact.configuration.bean.DataSourceConfig cfg = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
		// Built once in the constructor, so the singleton keeps these settings for its lifetime.
		DataSourceConfig dsConfig = new DataSourceConfig(cfg.getJndiName(), "", cfg.getSchema(), cfg.getType(), cfg.getConnectionRetryPeriod(), cfg.getConnectionRetryDelay(), "");
		return dsConfig;
	}


	/**
	 * Builds the {@link EventPattern} for the specified definition, determining its last update time and
	 * last compatible time from the previously deployed versions, and persists them when they changed.
	 * 
	 * @param patternDef The deployed pattern definition
	 * @return The {@link EventPattern} with its update and compatibility times set
	 */
	public EventPattern getEventPatternInfo(DepEventPattern patternDef){
		long patternId = patternDef.getId();
		List<EventPattern> prevPatternInfo = dao.getExistingEventPatternInformation(dsConfig, patternId);

		DepEventPattern activePatternDef = DeploymentCacheManager.getInstance().getDepEventPattern(patternId);
		if( activePatternDef != null ){
			// The active deployment is inserted first so it counts as the most recently deployed
			// version.
			prevPatternInfo.add(0, new EventPattern(activePatternDef));
		}

		EventPattern newPattern = new EventPattern(patternDef);
		EventPattern lastDeployedPattern = prevPatternInfo.size() > 0 ? prevPatternInfo.get(0) : null;

		// With no history, lastDeployedPattern is null and the new pattern counts as changed.
		if( !newPattern.equals(lastDeployedPattern) ){
			EventPattern lastCompatiblePattern = null;			
			// Walks from the most recent version and stops at the first incompatible one; with
			// history A, B, C where the new pattern is compatible with A and B but not C,
			// lastCompatiblePattern ends as B. If A is already incompatible it stays null and the
			// compatible time becomes the new update time.
			for( EventPattern prevPattern : prevPatternInfo ){
				boolean compatible = newPattern.isCompatible(prevPattern);
				if( !compatible )
					break;

				lastCompatiblePattern = prevPattern;
			}

			long lastUpdateTime = DateUtil.getFormattedCurrentTimstamp();
			// A negative stored compatible time is treated as unset and falls back to that
			// version's update time.
			long lastCompatibleTime = lastCompatiblePattern == null ? lastUpdateTime : (lastCompatiblePattern.getLastCompatibleTime() >= 0 ? lastCompatiblePattern.getLastCompatibleTime() : lastCompatiblePattern.getLastUpdateTime());
			newPattern.setLastUpdateTime(lastUpdateTime);
			newPattern.setLastCompatibleTime(lastCompatibleTime);
		}else{
			long lastUpdateTime = lastDeployedPattern.getLastUpdateTime();
			newPattern.setLastUpdateTime(lastUpdateTime);
			long lastCompatibleTime = lastDeployedPattern.getLastCompatibleTime();
			if( lastCompatibleTime >= 0 ){
				newPattern.setLastCompatibleTime(lastCompatibleTime);
				// The pattern is unchanged and has a valid compatible time, so the DAO write is
				// skipped.
				return newPattern;
			}else{
				newPattern.setLastCompatibleTime(lastUpdateTime);
			}
		}

		try{
			dao.updateEventPatternLastUpdateTime(dsConfig, newPattern);
		}catch(DataAccessException e){
			// A failed write is only logged; the computed pattern is still returned.
			logger.error("Error inserting the updated information of event for pattern " + newPattern, e);
		}

		return newPattern;
	}
}
