/*
 * Stores, fetches, updates and deletes triggered messages in the UACI_TriggeredMessage table over
 * JDBC, one connection per call taken from DataSourceUtil with retries. Offers and handler
 * parameters are turned into JSON text on the way in and parsed back on the way out, so
 * formatHandlerParameters and parseHandlerParameters must agree on the same "name"/"param" layout.
 * Each write method sends its rows as one batch, commits, and wraps any failure in an
 * InteractException; the connection is closed in a finally block either way. A message flows
 * through persist first, is later picked up by getTriggeredMessagesForProcessing, and then has its
 * status updated or its row deleted.
 */
package com.pridaria.interact.dao.jdbc;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.TriggeredMessageDAO;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggeredMessageDeliveryStatus;
import com.pridaria.interact.eventhandler.triggeredmessage.beans.PersistedTriggeredMessage;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.logging.InteractLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang.StringUtils;

/**
 * Triggered message related database operations. 
 */
public class TriggeredMessageDAOJdbcImpl implements TriggeredMessageDAO {

    private static final InteractLogger _logger = InteractLogger.getLogger(TriggeredMessageDAOJdbcImpl.class);

	@Override
	public void persist(DataSourceConfig dsConfig, PersistedTriggeredMessage... msgs)
			throws InteractException {
		// A null or empty varargs array returns before any connection is opened, so calling with
		// no messages costs no database round trip.
		if(msgs == null || msgs.length == 0)  {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Nothing to persist");
			}
			
			return;
		}
		
		String sql = "INSERT INTO UACI_TriggeredMessage (id, channel, offer, handlerParam, timeToDeliver, status) VALUES (?, ?, ?, ?, ?, ?)";

		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
			PreparedStatement stmt = conn.prepareStatement(sql);
			
			// Parameters are bound in column order of the INSERT above; position 4 goes through
			// DataSourceUtil.setString because formatHandlerParameters returns null when a message
			// has no handler parameters.
			for(PersistedTriggeredMessage msg : msgs) {
				stmt.setLong(1, msg.getId());
				stmt.setString(2, msg.getChannel());
				
				try {
					stmt.setString(3, JSONTransformer.formatOffers(msg.getOffers()).toString());
				} catch (JSONException e) {
					_logger.warn("Error serializing offer into JSON: " + msg.getOffers(), e);
					// A message whose offers cannot be written as JSON is logged and skipped, so
					// it is never added to the batch while the rest of the messages still are.
					continue;
				}

				try {
					DataSourceUtil.setString(stmt, 4, formatHandlerParameters(msg));
				} catch (JSONException e) {
					_logger.warn("Error serializing parameters into JSON: " + msg.getHandlerParamMap(), e);
					continue;
				}
				DataSourceUtil.setTimestamp(stmt, 5, msg.getTimeToDeliver());
				stmt.setInt(6, msg.getStatus().getCode());
								
				stmt.addBatch();
			}
			// All rows that reached addBatch are sent together and committed once, so one failing
			// row makes the whole call throw an InteractException.
			stmt.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			throw new InteractException(ex);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	/**
	 * Writes the handler map as a JSON array with one object per handler, holding the handler name
	 * under "name" and its pairs under "param"; a null or empty map yields null rather than "[]".
	 */
	private String formatHandlerParameters(PersistedTriggeredMessage msg)  throws JSONException  {
		Map<String, NameValuePair[]> handlerParamMap = msg.getHandlerParamMap();
		if(handlerParamMap == null || handlerParamMap.size() == 0) {
			return null;
		}

		JSONArray jsonHandlerParam = new JSONArray();
		for(Map.Entry<String, NameValuePair[]> eHandler : handlerParamMap.entrySet()){
			JSONObject jsonHandler = new JSONObject();
			jsonHandler.put("name", eHandler.getKey());
			NameValuePair[] paramMap = eHandler.getValue();
			JSONTransformer.addParametersToJson("param", paramMap, jsonHandler);
			
			jsonHandlerParam.add(jsonHandler);
		}
		
		return jsonHandlerParam.toString();
	}
	
	/**
	 * Inverse of formatHandlerParameters: a blank string or an empty array gives null, and array
	 * entries without a "name" key are dropped rather than failing the parse.
	 */
	private Map<String, NameValuePair[]> parseHandlerParameters(String jsonString) throws InteractException {
		if(StringUtils.isBlank(jsonString)) {
			return null;
		}
		try {
			JSONArray json = new JSONArray(jsonString);
			int size = json.length();
			if(size == 0) {
				return null;
			}
			
			Map<String, NameValuePair[]> handlerMap = new HashMap<String, NameValuePair[]>();

			for (int idx = 0 ; idx < size ; idx++) {
				// Each array element is cast to JSONObject, so stored text whose entries are not
				// objects fails here with a ClassCastException instead of a JSONException.
				JSONObject jsonHandler = (JSONObject) json.get(idx);
				if (jsonHandler.containsKey("name")) {
					String handlerName = jsonHandler.getString("name");
					NameValuePair[] paramMap = JSONTransformer.parseParameters(jsonHandler, "param");
					handlerMap.put(handlerName, paramMap);
				}
			}

			return handlerMap;
		} catch (JSONException e) {
			throw new InteractException(e);
		}
	}

	
	@Override
	public List<PersistedTriggeredMessage> getTriggeredMessagesForProcessing(
			DataSourceConfig dsConfig) throws InteractException {
		// The cutoff is one minute ahead of now, so messages due within the next minute are picked
		// up early; at 10:00:30 the cutoff is 10:01:30.
		GregorianCalendar now = new GregorianCalendar();
		now.add(Calendar.MINUTE, 1);
		
		if(_logger.isTraceEnabled()) {
			_logger.trace("Getting triggered messages scheduled to be delivered before " +  now);
		}
		
		// Rows with no delivery time are always due; only NEW and TO_BE_REDELIVERED statuses are
		// read, and their codes are joined straight into the SQL text, not bound as parameters.
		String sql = "select * from UACI_TriggeredMessage where " +
				"(timeToDeliver is null or timeToDeliver < ?) and " +
				"status in (" + 
				TriggeredMessageDeliveryStatus.NEW.getCode() + ", " +
				TriggeredMessageDeliveryStatus.TO_BE_REDELIVERED.getCode() +
				")";
		
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
			PreparedStatement stmt = conn.prepareStatement(sql);
			DataSourceUtil.setTimestamp(stmt, 1, now.getTime());

			ResultSet rs = stmt.executeQuery();
			List<PersistedTriggeredMessage> msgLst = new ArrayList<>();
			while(rs.next()) {
				long id = rs.getLong("id");
				String channel = rs.getString("channel");
				Collection<Offer> offers = JSONTransformer.parseOffers(rs.getString("offer"));
				// A row whose stored handler JSON cannot be parsed makes the whole fetch fail with
				// an InteractException rather than skipping that row.
				Map<String, NameValuePair[]> handlerParam = parseHandlerParameters(rs.getString("handlerParam"));
				Date timeToDeliver = DataSourceUtil.getTimestamp(rs, "timeToDeliver");
				TriggeredMessageDeliveryStatus status = TriggeredMessageDeliveryStatus.getStatusFromCode(rs.getInt("status")); 
				PersistedTriggeredMessage msg = new PersistedTriggeredMessage(id, offers, channel, handlerParam, timeToDeliver, status);
				msgLst.add(msg);
			}
			rs.close();
			
			return msgLst;
		} catch (Exception ex) {
			throw new InteractException(ex);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	@Override
	public void updateTriggeredMessagesStatus(DataSourceConfig dsConfig,
			PersistedTriggeredMessage... msgs) throws InteractException {
		
		if(msgs == null || msgs.length == 0)  {
			return;
		}
		
		String sql = "update UACI_TriggeredMessage set updateTS = ?, status = ? where id = ?";
		
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
			PreparedStatement stmt = conn.prepareStatement(sql);
			// One timestamp is taken before the loop, so every row in this batch gets the same
			// updateTS.
			Date now = new Date();
			
			for(PersistedTriggeredMessage msg : msgs) {
				if(_logger.isTraceEnabled()) {
					_logger.trace("Updating the status of triggered message " + msg.getId() + " to " + msg.getStatus());
				}
				DataSourceUtil.setTimestamp(stmt, 1, now);
				stmt.setInt(2, msg.getStatus().getCode());
				stmt.setLong(3, msg.getId());
								
				stmt.addBatch();
			}
			stmt.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			throw new InteractException(ex);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}

	}

	@Override
	public void deleteTriggeredMessages(DataSourceConfig dsConfig,
			PersistedTriggeredMessage... msgs) throws InteractException {
		if(msgs == null || msgs.length == 0)  {
			return;
		}
		
		// Rows are deleted by id alone, so only getId of each message matters here.
		String sql = "delete from UACI_TriggeredMessage where id = ?";
		
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
			PreparedStatement stmt = conn.prepareStatement(sql);
			
			for(PersistedTriggeredMessage msg : msgs) {
				if(_logger.isTraceEnabled()) {
					_logger.trace("Deleting triggered message " + msg.getId());
				}
				
				stmt.setLong(1, msg.getId());
								
				stmt.addBatch();
			}
			stmt.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			throw new InteractException(ex);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
		
	}

}
