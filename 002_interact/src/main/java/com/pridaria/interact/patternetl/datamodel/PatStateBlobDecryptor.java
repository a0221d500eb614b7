/*
 * Turns one customer's serialized event pattern state blob into a list of PatStateData records.
 * processEvPatStateBlob hands the blob to EventPatternStateUtil with an inner callback. That
 * callback's consume checks each reported state against the EntityRegistry and appends the states
 * it keeps to evPatList, which the method then returns. A state is dropped when its pattern ID is
 * negative, when its pattern definition changed after the state was saved, or when the ID is not
 * an event pattern in the registry.
 */
package com.pridaria.interact.patternetl.datamodel;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.IEventPatternStateDataParserNotification;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDataException;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PatStateBlobDecryptor {

	public final String CustomerID;
	public final String audienceLevel;
	
	protected final InteractLogger logger = InteractLogger.getLogger(getClass());
	/**
	 * Created on the first kept state, so it stays null when no state is kept.
	 */
	protected List<PatStateData> evPatList = null;
	protected final EntityRegistry entityRegistry;

	public PatStateBlobDecryptor(String CustomerID, String audienceLevel, EntityRegistry entityRegistry) {
		this.CustomerID = CustomerID;
		this.audienceLevel = audienceLevel;
		this.entityRegistry = entityRegistry;
	}
	
	/**
	 * Returns the states collected by the callback, or null if none was kept. An IOException from
	 * parsing is rethrown as MigrationDataException naming the customer.
	 */
	public List<PatStateData> processEvPatStateBlob(byte[] evPatStateBlob) throws MigrationDataException {
		if (logger.isDebugEnabled()) {
			logger.debug("Deserializing EventPattern state Blob for audienceId:"+CustomerID);
		}
		
		try {
		  EventPatternStateUtil.createPatternStatesForAudience(PatStateAudienceId.instance, 0, evPatStateBlob, new EventPatternStateParseNotification());
		} catch (IOException e) {
			throw new MigrationDataException(
					"Error while parsing pattern state blob for CustomerID:"+CustomerID+" ", e);
		}
		return evPatList;
	}
	
	/**
	 * Inner class so consume can read the outer customer, audience level and registry, and append
	 * to evPatList.
	 */
	private class EventPatternStateParseNotification implements IEventPatternStateDataParserNotification {

		/**
		 * Stores the reported status unless the pattern is disabled, expired or reset. Returns
		 * true in every branch, skipped states included.
		 */
		@Override
		public boolean consume(	IAudienceID audienceId,
								long patternId,
								EventPatternStatus status,
								long lastUpdateTime,
								long activationTime,
								byte numberOfEvents,
								short[] initialEventCounters,
								Map<String, Object> attrArray) {

	         // A missing status counts as condition not met, which also rules out the reset branch
	         // below.
	         if (status == null) {
	             status = EventPatternStatus.CONDITION_NOT_MET;
	         }
	         
				// Negative IDs are logged as internal states and never stored.
				if (patternId < 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Ignoring internal patern state with PatternID: "+patternId);
					}
					
					return true;
				}
				
				
			      final long updateTime = entityRegistry.getPatUpdateTime(patternId);
			      
			      // A registry update time later than the state's last update means the state was
			      // saved against an older definition, so it is dropped. For example, a registry
			      // time of 2000 against a state time of 1500 skips the state, while equal times
			      // keep it.
			      if (updateTime > lastUpdateTime) {
			         if (logger.isDebugEnabled()) {
			              logger.debug("Detected pattern definition changes, Skipping in-compatible pattern state for CustomerID [" + CustomerID +  "] PatternID [" + patternId + "]");
			          }
			          
			      } else {
			         byte patternStatus = status.getNumericValue();
			         BasicIDEntity idEntity = entityRegistry.getEntityById(patternId);
			         EventPatternEntity evPatEntity = null;
			         
			         // Any other entity type, or no entity, leaves evPatEntity null, and the state
			         // goes to the undeployed branch.
			         if (idEntity instanceof EventPatternEntity) {
			        	 evPatEntity = (EventPatternEntity)idEntity;
			         }
			         
			         
			         if (evPatEntity != null) {
			        	   // Disabled takes precedence, because the expiry and reset checks run
			        	   // only for enabled patterns.
			        	   if (!evPatEntity.isEnabled()) {
			        		   //Disabled pattern
			        		   patternStatus = EventPatternStatus.DISABLED.getNumericValue();
			        		   
			        	   } else {
			                long now = System.currentTimeMillis();
			                
			                Date endDate = null;
			                
			                try {
			                  // An end time of -1 and a parse failure both leave no end date, so
			                  // neither can mark the state expired.
			                  endDate = (evPatEntity.getEndTime() == -1) ? null : DateUtil.parseTimestamp(evPatEntity.getEndTime());
			                } catch (Exception e) {
			                	if (logger.isDebugEnabled()) {
			                		logger.debug("Error in parsing event pattern end date: "+evPatEntity.getEndTime());
			                	}
			                	endDate = null;
			                }
			                
			               // Expiry is checked before reset, so an expired state keeps its
			               // counters and activation time.
			               if (endDate != null && now >= endDate.getTime()) {
			                     //Expired pattern
			                     patternStatus = EventPatternStatus.EXPIRED.getNumericValue();
			                     
			               } else if (status == EventPatternStatus.CONDITION_MET && activationTime > 0) {
				               // The reset duration is in seconds. For example, a duration of 60
				               // with activation at 1,000,000 ms resets once now reaches 1,060,000
				               // ms. A duration of 0 or less never resets, as in PatternEvaluator.
				               if (evPatEntity.getResetDuration() > 0 && evPatEntity.getResetDuration() * 1000L + activationTime <= now ) {
				                  //Condition reset duration elapsed
				                  patternStatus = EventPatternStatus.CONDITION_NOT_MET.getNumericValue();
				                  activationTime = -1;
				                  
				                  // Counters are zeroed in place in the array passed to consume,
				                  // and that same array goes into the PatStateData.
				                  if (initialEventCounters != null) {
				                  	for (int i=0; i<initialEventCounters.length; ++i) {
				                  		initialEventCounters[i] = 0;
				                  	}
				                  }
				                  
				               }
			               }
			        	   }
			        	   
			         	// A null counter array becomes an empty one only when there are no events.
			         	// With events, null is stored as is.
			         	if (initialEventCounters == null && numberOfEvents == 0) {
			         		initialEventCounters = new short[0];
			         	}

	        	   	    PatStateData patstate = new PatStateData( audienceLevel, CustomerID, patternId, 
	        					    patternStatus, numberOfEvents, initialEventCounters, lastUpdateTime, activationTime);

			         	// Add the Pattern parameters to list
	        	   	    if (evPatList == null) {
	        	   	    	evPatList = new LinkedList<PatStateData>();
	        	   	    }
	         	    	evPatList.add(patstate);

			         } else {
			        	   if (logger.isDebugEnabled()) {
			            		logger.debug("Detected pattern state related to undeployed IC, Skipping pattern state for CustomerID [" + CustomerID +  "] PatternID [" + patternId + "]");
			           	}
			         }
			      }

					
			return true;
			
		}
		
	}

}
