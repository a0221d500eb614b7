package com.pridaria.interact.evpatetl.app;

import com.pridaria.interact.evpatetl.app.conf.EvPatETLEngineConf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Helper methods for the event pattern report ETL engine:
 * detecting a running instance, requesting its shutdown and
 * computing the sleep time before the next scheduled run.
 */
public class EvPatETLEngineUtil {
    private final static Logger logger = Logger.getLogger(EvPatETLEngineUtil.class);
    /**
     * 86,400,000 ms.
     */
    private final static long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    
    public static boolean checkETLEngineInstance(final int commPort) {
        if (logger.isDebugEnabled()) {
            logger.debug("In checkImportEngineInstance for port:" + commPort);
        }
        ServerSocket socket = null;
        try {
            // Binding succeeds only when no other process holds the port.
            socket = new ServerSocket(commPort, 0, InetAddress.getLoopbackAddress());

            // if we are able to successfully create the server socket then no instance is running
            return false;
        } catch (IOException ex) {
            // if we ar'nt able to create socket then an instance is already running.
            return true;
        } finally {
            // clean up the server socket
            if (socket != null) {
                try {
                    // The probe socket is closed right away so the engine can bind the port itself
                    // later.
                    socket.close();
                } catch (IOException e) {
                    logger.warn("Error while closing socket: " + commPort, e);
                }
            }
        }
    }

    public static void stopETLEngine(final int commPort) {
        if (logger.isDebugEnabled()) {
            logger.debug("In stopImportEngine for port:" + commPort);
        }
        OutputStream out = null;
        Socket clientSocket = null;
        try {
            clientSocket = new Socket(InetAddress.getLoopbackAddress(), commPort);
            out = clientSocket.getOutputStream();
            out.write(EvPatETLEngineConstants.SHUTDOWN_KEY.getBytes(EvPatETLEngineConstants.TEXT_ENCODING));
        } catch (UnknownHostException e) {
            logger.error("stopImportEngine: Error while closing socket: " + commPort, e);
        } catch (IOException e) {
            logger.error("stopImportEngine: Error while closing socket: " + commPort, e);
        } finally {
            // clean up the socket
            try {
                if (out != null) {
                    out.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                logger.error("stopImportEngine: Error while closing socket: " + commPort, e);
            }
        }
    }

    public static long getSleepTimeInMillis(boolean firstRun, EvPatETLEngineConf conf) {
        boolean runOnceADay = conf.runOnceADay();
        long sleepTimeInMillis = 0;
        if (runOnceADay == false) {
            if (firstRun) {
                sleepTimeInMillis = 0;
            } else {
                // The interval is in minutes; for example, 30 gives 1,800,000 ms.
                sleepTimeInMillis = conf.getProcessSleepIntervalInMinutes() * 60L * 1000L;
            }
        } else {
            String startTimeStr = conf.getPreferredStartTime();
            String endTimeStr = conf.getPreferredEndTime();

            // 12-hour clock with AM/PM; strict parsing rejects values such as 13:00:00 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
            sdf.setLenient(false);
            Date startTime = null, endTime = null, now = null;
            try {
                startTime = sdf.parse(startTimeStr);
            } catch (ParseException e1) {
                logger.error("Invalid preferredStartTime format " + startTimeStr + "; expected: hh:mm:ss AM/PM");
                return -1;
            }

            try {
                endTime = sdf.parse(endTimeStr);
            } catch (ParseException e1) {
                logger.error("Invalid preferredEndTime format " + endTimeStr + "; expected: hh:mm:ss AM/PM");
                return -1;
            }

            try {
                // we want to compare time of the day only. That is not date, 
                // month, and year. Which we wouldn't get from keeping now as it this moment.
                now = sdf.parse(sdf.format(new Date()));
            } catch (ParseException e1) {
            }

            boolean isWithinInterval = false;
            // A window past midnight, for example 10:00:00 PM to 02:00:00 AM, is checked both as
            // yesterday to today and today to tomorrow.
            if (startTime.after(endTime)) {
                // check if preferred start time: yesterday, and preferred end time:today - now it today 
                // check if preferred start time: today, and preferred end time:tomorrow - now is tomorrow

                Date prevDayStartTime = new Date(startTime.getTime() - ONE_DAY_IN_MILLIS);
                Date nextDayEndTime = new Date(endTime.getTime() + ONE_DAY_IN_MILLIS);
                isWithinInterval = (isWithinInterval(now, prevDayStartTime, endTime) || isWithinInterval(now, startTime, nextDayEndTime));
            } else {
                // no yesterday/tomorrow business // this is a normal case of preferred start time before preferred end time in same day
                isWithinInterval = isWithinInterval(now, startTime, endTime);
            }

            // Only the first run starts at once inside the window; later runs wait for the next
            // start time.
            if (isWithinInterval && firstRun) {
                // current time is within prefer run intervals - perform ETL right away
                sleepTimeInMillis = 0;
            } else {
                // time to set the startTime to next available day, if its tomorrow then comments above handles it
                sleepTimeInMillis = getTimeDifferenceInMillis(now, startTime);
            }

        }
        return sleepTimeInMillis;
    }

    public static boolean isWithinInterval(Date timeToCheck, Date time1, Date time2) {
        // Both ends are included.
        return timeToCheck.compareTo(time1) >= 0 && timeToCheck.compareTo(time2) <= 0;
    }

    // returns the milliseconds from now until the next occurrence of startTime (startTime is moved forward by whole days)
    public static long getTimeDifferenceInMillis(Date now, Date startTime) {
        // This changes the caller's startTime. For example, a start of 01:00 AM with now at 11:00
        // PM moves to the next day and gives 2 hours.
        while (startTime.before(now)) {
            startTime.setTime(startTime.getTime() + ONE_DAY_IN_MILLIS);
        }
        return startTime.getTime() - now.getTime();
    }
}
