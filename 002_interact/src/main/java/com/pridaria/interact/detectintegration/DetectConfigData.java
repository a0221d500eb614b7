/*
 * Holds an immutable set of connection settings: an advanced-pattern flag, connection and read
 * timeouts, and a connection pool size. A static defaults instance supplies the no-argument
 * constructor's values, and equals compares all four fields.
 */
package com.pridaria.interact.detectintegration;

public class DetectConfigData {

	public final boolean enableAdvanecdPattern;
	
	public final int connectionTimeout;
	
	public final int readTimeout;	
	
	public final int connectionPoolSize;
	
	
	/**
	 * In constructor order, these set enableAdvanecdPattern=true, connectionTimeout=30,
	 * readTimeout=100 and connectionPoolSize=10.
	 */
	public final static DetectConfigData defaults = new DetectConfigData(true, 30, 100, 10);
	
	
	public DetectConfigData(boolean enableAdvanecdPattern, int connectionTimeout,
			int readTimeout, int connectionPoolSize) {
		this.enableAdvanecdPattern = enableAdvanecdPattern;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.connectionPoolSize = connectionPoolSize;
	}
	
	public DetectConfigData() {
		enableAdvanecdPattern = defaults.enableAdvanecdPattern;
		connectionTimeout  = defaults.connectionTimeout;
		readTimeout = defaults.readTimeout;
		connectionPoolSize = defaults.connectionPoolSize;
	}

	/**
	 * obj must not be null, because its fields are read without a check.
	 */
	public boolean equals(DetectConfigData obj){
		if ((this.enableAdvanecdPattern == obj.enableAdvanecdPattern) 
			&& (this.connectionTimeout == obj.connectionTimeout) 
			&& (this.readTimeout == obj.readTimeout) 
			&& (this.connectionPoolSize == obj.connectionPoolSize))
			return true;
		else
			return false;	
	}

	public String toString()	{
	return "DetectConfigData{\n" +
	"enableAdvanecdPattern=" + enableAdvanecdPattern +
	", connectionTimeout=" + connectionTimeout +
	", readTimeout=" + readTimeout +
	", connectionPoolSize=" + connectionPoolSize +
	'}';
	}


}
