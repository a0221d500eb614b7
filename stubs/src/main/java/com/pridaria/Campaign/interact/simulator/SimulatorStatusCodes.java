// Stand-in for the design-time product's simulation status codes (not in this tree).
package com.pridaria.Campaign.interact.simulator;

/**
 * Outcome and progress codes of a coverage simulation: the code stored in the simulation history
 * (status 6, a run requested but not started, is set by the design-time side), the HTTP status of
 * the reply, the log level name and the message key in the "interactmessages" bundle.
 */
public enum SimulatorStatusCodes {

	RUNNING(1, 202, "INFO"),
	SUCCESS(2, 200, "INFO"),
	CANCELING(3, 202, "INFO"),
	CANCELED(4, 200, "INFO"),
	GENERIC_ERROR(5, 500, "ERROR"),
	SIMULATION_RUNNING(10, 200, "INFO"),
	SIMULATION_NOT_RUNNING(11, 200, "INFO"),
	SIMULATION_ALREADY_RUNNING(12, 409, "WARN"),
	SIMULATION_NOT_FOUND(13, 404, "WARN"),
	SCENARIO_NOT_FOUND(14, 404, "WARN"),
	NOT_ENABLED(15, 403, "WARN"),
	INVALID_SCENARIO(20, 400, "ERROR"),
	INVALID_ZONES(21, 400, "ERROR"),
	ERROR_INVALID_IC(22, 400, "ERROR"),
	ERROR_RETRIEVE_SCENARIO(30, 500, "ERROR"),
	ERROR_RETRIEVE_AUDIENCE(31, 500, "ERROR"),
	ERROR_CONNECT_DATABASE(32, 500, "ERROR"),
	ERROR_CREATE_RESULT_TABLE(33, 500, "ERROR"),
	ERROR_PERSIST_RESULT(34, 500, "ERROR"),
	ERROR_UPDATE_RESULT(35, 500, "ERROR");

	private final int code;
	private final int httpStatus;
	private final String severity;

	SimulatorStatusCodes(int code, int httpStatus, String severity) {
		this.code = code;
		this.httpStatus = httpStatus;
		this.severity = severity;
	}

	public int getCode() {
		return code;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	/** The name of the level the outcome is logged at. */
	public String getSeverity() {
		return severity;
	}

	public String getMessageKey() {
		return "simulator." + name();
	}
}
