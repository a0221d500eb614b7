/*
 * Holds the tuning values for one ETL job: the fetch and insert batch sizes, the queue length, the
 * concurrency, and whether an external loader with its config is used. The setters for fetchSize,
 * maxInsertSize and etljobConcurrency ignore zero or negative values, so the defaults stay in
 * place.
 */
package com.pridaria.interact.evpatetl.dao.config;

import com.pridaria.interact.evpatetl.loader.EvPatETLLoaderConfig;

public class EvPatETLJobSetting {
	private int fetchSize = 100;
	private int maxInsertSize = 1000;
	private int processingQueueLength = 1000;
	private int etljobConcurrency = 1;
	private boolean userExternalLoader  = false;
	private EvPatETLLoaderConfig loaderConfig = null;
	
	public EvPatETLJobSetting() {

	}

	/**
	 * fetchSize is stored as given, while maxInsertSize goes through its setter, so passing 0 for
	 * it keeps 1000.
	 */
	public EvPatETLJobSetting(int fetchSize, int maxInsertSize) {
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

	public void setFetchSize(int fetchSize) {
		if ((fetchSize > 0)) {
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

	public int getEtljobConcurrency() {
		return etljobConcurrency;
	}

	public void setEtljobConcurrency (int etljobConcurrency) {
		if (etljobConcurrency > 0) {
			this.etljobConcurrency = etljobConcurrency;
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
	 * Unlike the size setters, this one stores any value, including zero or a negative number.
	 */
	public void setProcessingQueueLength(int processingQueueLength) {
		this.processingQueueLength = processingQueueLength;
	}
	
	
}
