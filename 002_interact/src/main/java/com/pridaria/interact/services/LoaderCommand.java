/*
 * Pairs the command string to execute with a separate form meant for log output. toString prints
 * only the logging form, so the executable string never reaches logs through toString. Both values
 * are final and set once in the constructor.
 */
package com.pridaria.interact.services;

/**
 * Holds a loader command and the form of it that is safe for logging.
 */
public class LoaderCommand {
	private final String loaderCommand;
	private final String loaderCommandForLogging;
	
	public LoaderCommand(String loaderCommand, String loaderCommandForLogging) {
		this.loaderCommand = loaderCommand;
		this.loaderCommandForLogging = loaderCommandForLogging;
	}
	
	public String getLoaderCommand() {
		return loaderCommand;
	}
	
	public String getLoaderCommandForLogging() {
		return loaderCommandForLogging;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LoaderCommand");
		sb.append("{loaderCommandForLogging='").append(loaderCommandForLogging).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
