package com.pridaria.interact.patternetl.app;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.MessagesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EngineUtil {
	
	private static final InteractLogger logger = InteractLogger.getLogger(EngineUtil.class);
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	
	
	/**
	 * Returns true when the loopback port cannot be bound, whatever the cause, so any other owner
	 * of the port also counts as a running engine.
	 */
	public static boolean checkETLEngineInstance(int commPort) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("In check ETL EngineInstance for port:" + commPort);
		}
			
		boolean result = true;
		ServerSocket  socket = null;
		try {
			socket = new ServerSocket(commPort, 0, InetAddress.getByName(null));
			result = false;
		} catch (IOException ex) {
			result = true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					logger.debug("Error while closing socket: " + commPort, e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Sends one key to the listener on the loopback port and closes without waiting for a reply,
	 * so the engine may still be finishing a job.
	 */
	public static void stopETLEngine(int commPort, boolean forced) {
			
		if (logger.isDebugEnabled()) {
			logger.debug("In stop ETL Engine for port:" + commPort);
		}
		GeneralUtil.show(LogLevel.INFO, MessagesUtil.createMsg("uaci.patstateetl.reqserverstop"));
		Socket clientSocket = null;
		OutputStream out = null;
		try {
			clientSocket = new Socket(InetAddress.getByName(null), commPort);
			out = clientSocket.getOutputStream();
			if (forced) {
				out.write(EngineConstants.FORCE_SHUTDOWN_KEY.getBytes(EngineConstants.TEXT_ENCODING));
			} else {
				out.write(EngineConstants.SHUTDOWN_KEY.getBytes(EngineConstants.TEXT_ENCODING));
			}
		} catch (UnknownHostException e) {
			logger.error("Stop Pattern State ETL Engine: Error while closing socket: " + commPort, e);
		} catch (IOException e) {
			logger.error("Stop Pattern State ETL Engine: Error while closing socket: " + commPort, e);
		} finally {
			try {
				if (out != null) {
				out.close();
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (IOException e) {
				logger.error("Stop Pattern State ETL Engine: Error while closing socket: " + commPort, e);
			}
		}
		return;
	}

	public static long getSleepTimeInMillis(boolean firstRun, IConfiguration conf) {

		long sleepTimeInMillis;

		boolean runOnceADay = conf.runOnceADay();
		if (!runOnceADay) {
			if (firstRun) {
				sleepTimeInMillis = 0L;
			} else {
				// Example: an interval of 15 minutes gives 15 * 1000 * 60 = 900000 ms. The 1000L
				// keeps the product in long arithmetic.
				sleepTimeInMillis = conf.getProcessSleepIntervalInMinutes() * 1000L * 60;
			}
		} else {
			// schedule ETL runs for inteval between preferredStartTime and
			// preferredEndTime in a day

			String startTimeStr = conf.getPreferredStartTime();
			String endTimeStr = conf.getPreferredEndTime();

			// Parses times of day only, so every date here falls on the same base day and the
			// comparisons ignore the calendar date.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
			sdf.setLenient(false);

			Date startTime = null;
			Date endTime = null;
			Date now = null;

			try {
				startTime = sdf.parse(startTimeStr);
			} catch (ParseException e) {
				GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.invalidstarttimeformat"));
				logger.error("Invalid preferredStartTime format " + startTimeStr + "; expected: hh:mm:ss AM/PM");
				return -1;
			}

			try {
				endTime = sdf.parse(endTimeStr);
			} catch (ParseException e) {
				GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.invalidendtimeformat"));
				logger.error("Invalid preferredEndTime format " + endTimeStr + "; expected: hh:mm:ss AM/PM");
				return -1;
			}

			// truncate current date to current time in HH:MM:SS AM/PM
			// format, for easy comparison
			String nowStr = sdf.format(new Date());
			try {
				now = sdf.parse(nowStr);
			} catch (ParseException e) {
				// should not be here as we are formatting using the
				// sdf itself
			}

			boolean isWithinInterval = false;
			// A window that wraps past midnight, e.g. 10:00:00 PM to 02:00:00 AM, is checked both
			// as the previous evening up to the end time and as the start time up to the next
			// day's end.
			if (startTime.after(endTime) ) {

				// this if tries to get prev/next day timestamp when the
				// preferredEndTime is earlier in day than preferredStartTime
				Date prevDayStartTime = new Date(startTime.getTime() - ONE_DAY_IN_MILLIS);
				Date nextDayEndTime = new Date(endTime.getTime() + ONE_DAY_IN_MILLIS);

				isWithinInterval = isWithinInterval(now, prevDayStartTime, endTime) ||
										isWithinInterval(now, startTime, nextDayEndTime);
			} else {
				isWithinInterval = isWithinInterval(now, startTime, endTime);
			}

			// Only the first run starts inside the window at once; later runs always wait for the
			// next start time, so this gives at most one run per day.
			if (isWithinInterval && firstRun) {
				// if we are in the interval and this is the first run, we
				// would start ETL immediately
				sleepTimeInMillis = 0L;
			} else {
				// calculate the sleep time till it reaches preferredStartTime
				sleepTimeInMillis = getTimeDifferenceInMillis(now, startTime);
			}
		}
		return sleepTimeInMillis;
	}
	
	/*
	 * Function checks if timeToCheck is in between time1 and time2
	 */
	public static boolean isWithinInterval(Date timeToCheck, Date time1, Date time2) {
		// Both ends are inclusive.
		return (timeToCheck.compareTo(time1) >= 0 && timeToCheck.compareTo(time2) <= 0);
	}

	/**
	 * Mutates startTime in place. Example: now 11:00 PM and start 10:00 PM gives 23 hours; if now
	 * equals the start, the result is 0.
	 */
	public static long getTimeDifferenceInMillis(Date now, Date startTime) {
		// move startTime forward by whole days until it is no longer before now
		while (startTime.before(now)) {
			startTime.setTime(startTime.getTime() + ONE_DAY_IN_MILLIS);
		}

		return startTime.getTime() - now.getTime();

	}
	
}
