/*
 * Carries a session ID, a command array and a batch flag as one serializable message, and supplies
 * the deserializing stream used to read a reply. That stream resolves a class only when its name,
 * after array markers are stripped, starts with an allowed package prefix.
 */
package com.pridaria.interact.api.jsoverhttp;

import com.pridaria.interact.api.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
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
	/**
	 * Prefixes checked by isMessageClass; a class outside all of them makes resolveClass throw
	 * InvalidClassException.
	 */
	private static final String[] MESSAGE_CLASS_PREFIXES = {
			"com.pridaria.interact.", "java.lang.", "java.util.", "java.math.", "java.sql."};
	
	private String _sessionID;
	private Command[] _commands;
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

	private static boolean isMessageClass(String name) {
		String className = name;
		boolean isArray = false;
		// Strips every leading "[", so a two-dimensional name like "[[Ljava.lang.String;" becomes
		// "Ljava.lang.String;".
		while (className.startsWith("[")) {
			className = className.substring(1);
			isArray = true;
		}
		if (isArray) {
			// A single remaining character is a primitive element code, such as "I" for int[],
			// which is accepted.
			if (className.length() == 1) {
				return true;
			}
			// Unwraps the "L...;" element form so the prefix test sees the plain class name.
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			}
		}
		for (String prefix : MESSAGE_CLASS_PREFIXES) {
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a stream that reads a message or its response, refusing any class that is no part of one.
	 */
	static ObjectInputStream getMessageInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isMessageClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in message");
				}
				return super.resolveClass(desc);
			}
		};
	}

}
