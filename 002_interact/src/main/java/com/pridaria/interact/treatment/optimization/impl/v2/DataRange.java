/*
 * A window of logged data given by start and end log times and by start and end sequence numbers;
 * all four are set by the constructor or setters and no ordering of start and end is enforced.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import java.sql.Timestamp;

public class DataRange {
	private Timestamp startLogTime;
	private Timestamp endLogTime;
	private long startSeqNum;
	private long endSeqNum;
	
	public DataRange(Timestamp startLogTime, Timestamp endLogTime, long startSeqNum, long endSeqNum) {
		this.startLogTime = startLogTime;
		this.endLogTime = endLogTime;
		this.startSeqNum = startSeqNum;
		this.endSeqNum = endSeqNum;
	}
	public Timestamp getStartLogTime() {
		return startLogTime;
	}
	public void setStartLogTime(Timestamp startLogTime) {
		this.startLogTime = startLogTime;
	}
	public Timestamp getEndLogTime() {
		return endLogTime;
	}
	public void setEndLogTime(Timestamp endLogTime) {
		this.endLogTime = endLogTime;
	}
	public long getStartSeqNum() {
		return startSeqNum;
	}
	public void setStartSeqNum(long startSeqNum) {
		this.startSeqNum = startSeqNum;
	}
	public long getEndSeqNum() {
		return endSeqNum;
	}
	public void setEndSeqNum(long endSeqNum) {
		this.endSeqNum = endSeqNum;
	}
	/**
	 * Both ends are counted: sequence numbers 100 to 104 give 5.
	 */
	public long getCount() {
		return endSeqNum - startSeqNum + 1;
	}
	/**
	 * Milliseconds between the two log times, for example 2000 for times two seconds apart, or -1
	 * when either time is null.
	 */
	public long getTimeLapse(){
		if(startLogTime != null && endLogTime != null){
			return endLogTime.getTime() - startLogTime.getTime();
		}else{
			return -1;
		}
	}
	@Override
	public String toString() {
		return "[LogTime=" + startLogTime + " to "+ endLogTime + ", SeqNum="+ startSeqNum+ " to "+ endSeqNum +"]";
	}
}
