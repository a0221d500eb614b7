/*
 * Buffers log events in memory and writes them in batches to a log table from a background thread,
 * but only while the loaded configuration enables centralized logging. getInstance hands out one
 * shared instance, re-reads the logging settings on every call, and starts or stops the worker to
 * match. write queues each event with the worker. The worker wakes after a fixed delay, or sooner
 * once the queue reaches the batch size, drains the queue and inserts the drained entries in one
 * transaction.
 */
package com.pridaria.interact.logging;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.LoggingConfig;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.util.InteractThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.LogEvent;

public class DatabaseLoggingManager {
	private static DatabaseLoggingManager _instance = null;

	private int maxBatchSize;
	private int maxDelay;
	private DataSourceConfig systemDS;

	private LogDBPersister worker;

	/**
	 * Every call runs reinitialize, not just the first one, so a changed setting takes effect the
	 * next time any caller asks for the instance.
	 */
	public static synchronized DatabaseLoggingManager getInstance(){
		if (_instance == null) _instance = new DatabaseLoggingManager();

		_instance.reinitialize();

		return _instance;
	}

    public static synchronized void shutdown() {
		if (_instance != null){
			_instance.stop();
			_instance = null;
		}
    }

    private DatabaseLoggingManager() {

    }

	public void start(){
		if (worker == null) {
			System.out.println(">>>>> Starting database appender for Interact");
			worker = new LogDBPersister();
			worker.start();
		}
	}

	public void stop(){
		if (worker != null) {
			System.out.println(">>>>> Stopping database appender for Interact");
			worker.shutdown();
			// The join waits until the worker's loop has exited. If it is interrupted, worker is
			// still cleared below, so queued entries may never reach the table.
			try {
				worker.join();
			} catch (InterruptedException e) {
				System.out.println("Database appender shutdown was interrupted. Entries may not be persisted into database properly.");
			}
			worker = null;
		}
	}

	public void write(LogEvent evt) {
		if (worker != null) {
			worker.addEntry(new LogEntry(evt));
		}
	}

	private synchronized void reinitialize() {
		// The command-line programs log with the runtime's log4j2 configuration but load no settings.
		if (ConfigurationManager.getInstance() == null) {
			stop();
			return;
		}
		RuntimeBean runtimeBean = ConfigurationManager.getInstance().getRuntimeBean();
		LoggingConfig cfg = runtimeBean.getLoggingConfig();
		if (cfg == null || !cfg.isEnableCentralizedLogging()) {
			stop();
			return;
		}

		// The inner worker reads these fields directly, so new values apply to a worker that is
		// already running. For example, a delay setting of 5 seconds becomes 5000 ms for
		// Thread.sleep.
		maxBatchSize = cfg.getMaxBatchSize();
		maxDelay = cfg.getMaxDelayInSec() * 1000;
		systemDS = runtimeBean.getSystemTablesDataSource();

		start();
	}

	private class LogDBPersister extends InteractThread {
		/**
		 * qSize mirrors the queue length so addEntry can test the batch threshold cheaply, and
		 * flushLock keeps that test from interleaving with the drain in persist.
		 */
		private final BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
		private final AtomicInteger qSize = new AtomicInteger(0);
		private final Lock flushLock = new ReentrantLock();

		/**
		 * Runs on the logging caller's thread. With a batch size of 100, the entry that brings the
		 * count to 100 interrupts the worker so it flushes early. The count is read again under
		 * the lock because a drain may have run in between. If the lock is held, no interrupt is
		 * sent.
		 */
		public void addEntry(LogEntry entry) {
			queue.add(entry);
			int size = qSize.incrementAndGet();
			if ((size >= maxBatchSize) && flushLock.tryLock()) {
				size = qSize.get();
				if (size >= maxBatchSize) {
					interrupt();
				}
				flushLock.unlock();
			}
		}

		@Override
		public void run() {
			// An interrupt that arrives while persist is running stays pending, so the next sleep
			// returns at once and another flush follows right away.
			while (isActive()) {
				try {
					Thread.sleep(maxDelay);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}

				persist();
			}
			System.out.println("Exiting");
		}

		private void persist() {
			// The drain runs under the lock and before any database work, so callers keep queueing
			// while a batch is written. Subtracting the drained count, rather than zeroing it,
			// keeps entries added since the drain in the counter.
			flushLock.lock();
			List<LogEntry> entries = new ArrayList<LogEntry>(qSize.get());
			queue.drainTo(entries);
			qSize.addAndGet(-1 * entries.size());
			flushLock.unlock();
			if (entries.isEmpty()) return;

			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				conn = DataSourceUtil.getConnection(systemDS.getJndiName());
				conn.setAutoCommit(false);

				String logTbl = StringUtils.isBlank(systemDS.getSchema()) ? "UACI_Log" : (systemDS.getSchema() + ".UACI_Log");

				// WHERE 1=2 returns no rows. The query only reads each column's declared
				// precision, which is passed with every value to setString. A column that is not
				// found keeps size 0.
				rs = conn.createStatement().executeQuery("SELECT LogTime,Instance,Url,Thread,Logger,LogLevel,SessionID,Message,StackTrace FROM " + logTbl + " WHERE 1=2");
				ResultSetMetaData metadata = rs.getMetaData();
				int instanceSize = 0, urlSize = 0, threadSize = 0, loggerSize = 0, levelSize = 0, sidSize = 0, messageSize = 0, stSize = 0;
				for (int idx = 1; idx <= metadata.getColumnCount(); idx++) {
					String col = metadata.getColumnName(idx);
					if (col.equalsIgnoreCase("Instance")) {
						instanceSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("Url")) {
						urlSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("Thread")) {
						threadSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("Logger")) {
						loggerSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("SessionID")) {
						sidSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("LogLevel")) {
						levelSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("Message")) {
						messageSize = metadata.getPrecision(idx);
					} else if (col.equalsIgnoreCase("StackTrace")) {
						stSize = metadata.getPrecision(idx);
					}
				}

				stmt = conn.prepareStatement("INSERT INTO "+ logTbl +" (LogTime,Instance,Url,Thread,Logger,LogLevel,SessionID,Message,StackTrace) VALUES (?,?,?,?,?,?,?,?,?)");
				for (LogEntry entry : entries) {
					stmt.setTimestamp(1, entry.getLogTime());
					DataSourceUtil.setString(stmt, 2, entry.getInstance(), instanceSize);
					DataSourceUtil.setString(stmt, 3, entry.getUrl(), urlSize);
					DataSourceUtil.setString(stmt, 4, entry.getThread(), threadSize);
					DataSourceUtil.setString(stmt, 5, entry.getLogger(), loggerSize);
					DataSourceUtil.setString(stmt, 6, entry.getLevel(), levelSize);
					DataSourceUtil.setString(stmt, 7, entry.getSessionId(), sidSize);
					DataSourceUtil.setString(stmt, 8, entry.getMessage(), messageSize);
					DataSourceUtil.setString(stmt, 9, entry.getStackTrace(), stSize);
					stmt.addBatch();
				}

				stmt.executeBatch();
				conn.commit();
			} catch (Exception ex) {
				// The transaction is rolled back. When the application is stopping, stopped or
				// failed to initialize, the batch is discarded. In any other state it goes back
				// into the queue and counter for the next cycle.
				DataSourceUtil.rollback(conn);

				switch(InteractServletContext.getState()){
				case INITIALIZATION_FAILED:
				case STOPPING:
				case STOPPED:
					System.out.println("Interact is not running. " + entries.size() + " pending logging entries will be lost");
					break;
				default:
					System.out.println("Error persisting log entries");
					ex.printStackTrace();
					queue.addAll(entries);
					qSize.addAndGet(entries.size());
					break;
				}
			} finally {
				DataSourceUtil.closeResultSet(rs);
				DataSourceUtil.closeStatement(stmt);
				DataSourceUtil.closeConnection(conn, true);
			}
		}
	}
}
