package com.pridaria.interact.api.jsoverhttp;

import com.pridaria.interact.api.Command;

import java.io.Serializable;

/**
 * This class encapsulates a list of commands to be executed
 * on the Interact server in a single call.
 * 
 */
public class MessageObject implements Serializable {

	/**
	 * Serial version
	 */
	public static final long serialVersionUID = 1L;
	
	private String _sessionID;
	private Command[] _commands;
	/**
	 * Single-method calls send false with exactly one command. executeBatch sends true with the
	 * caller's commands and reads the reply as a BatchResponse.
	 */
	private boolean _isBatch = false;
	
	
	public String getSessionID() {
		return this._sessionID;
	}

	public void setSessionID(String sessionID) {
		this._sessionID = sessionID;
	}

	public Command[] getCommands() {
		return this._commands;
	}

	public void setCommands(Command[] commands) {
		this._commands = commands;
	}
	
	public void setIsBatch(boolean isBatch) {
		this._isBatch = isBatch;
	}
	
	public boolean getIsBatch() {
		return this._isBatch;
	}

}
