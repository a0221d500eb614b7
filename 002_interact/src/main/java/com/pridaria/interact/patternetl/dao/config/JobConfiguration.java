/*
 * Holds the tuning settings for a pattern ETL job: the fetch, insert and delete batch sizes, the
 * processing queue capacity, the limits on pattern state blobs processed and states updated, and
 * whether an external loader with its own configuration is used. Every value starts at its field
 * default and changes only through the constructors and setters; this class only stores them.
 */
package com.pridaria.interact.patternetl.dao.config;

import com.pridaria.interact.patternetl.loader.EvPatETLLoaderConfig;

public class JobConfiguration {

	private int fetchSize = 1000;
	private int maxInsertSize = 1000;
	private int maxDeleteSize = 1000;
	private int processingQueueLength = 20000; // maximum capacity of the processing queue.
		

	private int maxPatternStateBlobToProcess = 1000;
	private int maxPatternStatesToUpdate = 500;
	
	private boolean userExternalLoader = false;
	private EvPatETLLoaderConfig loaderConfig = null; // in case of external loader.
	
	
	public JobConfiguration(){
		
	}

	/**
	 * fetchSize is assigned directly but maxInsertSize goes through its setter, so
	 * JobConfiguration(0, 0) leaves fetchSize at 0 while maxInsertSize keeps its default of 1000.
	 */
	public JobConfiguration(int fetchSize, int maxInsertSize){
		this.fetchSize = fetchSize;
		this.setMaxInsertSize(maxInsertSize);
	}

	public EvPatETLLoaderConfig getLoaderConfig() {
		return loaderConfig;
	}

	public void setLoaderConfig(EvPatETLLoaderConfig loaderConfig) {
		this.loaderConfig = loaderConfig;
	}
	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * A zero or negative value is ignored and the previous size kept; setMaxInsertSize and
	 * setMaxDeleteSize follow the same rule.
	 */
	public void setFetchSize(int fetchSize) {
		if (fetchSize > 0) {
			this.fetchSize = fetchSize;
		}
	}

	public int getMaxInsertSize() {
		return maxInsertSize;
	}

	public void setMaxInsertSize(int maxInsertSize) {
		if (maxInsertSize > 0) {
			this.maxInsertSize = maxInsertSize;
		}
	}

	public int getMaxDeleteSize() {
		return maxDeleteSize;
	}

	public void setMaxDeleteSize(int maxDeleteSize) {
		if (maxDeleteSize > 0) {
			this.maxDeleteSize = maxDeleteSize;
		}
	}

	public boolean isUserExternalLoader() {
		return userExternalLoader;
	}

	public void setUserExternalLoader(boolean userExternalLoader) {
		this.userExternalLoader = userExternalLoader;
	}

	public int getProcessingQueueLength() {
		return processingQueueLength;
	}

	/**
	 * Unlike the batch-size setters, this setter and the two pattern-state limit setters store any
	 * value, including zero or negative.
	 */
	public void setProcessingQueueLength(int processingQueueLength) {
		this.processingQueueLength = processingQueueLength;
	}

	public int getMaxPatternStateBlobToProcess() {
		return maxPatternStateBlobToProcess;
	}

	public void setMaxPatternStateBlobToProcess(int maxPatternStateBlobToProcess) {
		this.maxPatternStateBlobToProcess = maxPatternStateBlobToProcess;
	}

	public int getMaxPatternStatesToUpdate() {
		return maxPatternStatesToUpdate;
	}

	public void setMaxPatternStatesToUpdate(int maxPatternStatesToUpdate) {
		this.maxPatternStatesToUpdate = maxPatternStatesToUpdate;
	}

}
