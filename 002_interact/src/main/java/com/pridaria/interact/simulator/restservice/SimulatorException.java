/*
 * An exception that carries a simulator status code and the arguments for its message. The second
 * constructor also keeps the underlying cause. The parameters varargs array is stored and returned
 * exactly as passed.
 */
package com.pridaria.interact.simulator.restservice;

import com.pridaria.Campaign.interact.simulator.SimulatorStatusCodes;

public class SimulatorException extends Exception {

	private static final long serialVersionUID = 2493998270070902179L;
	
	private final SimulatorStatusCodes code;
	private final Object[] parameters;
	
	public SimulatorException(SimulatorStatusCodes code, Object... parameters) {
		super();
		this.code = code;
		this.parameters = parameters;
	}
	
	public SimulatorException(SimulatorStatusCodes code, Throwable cause, Object... parameters) {
		super(cause);
		this.code = code;
		this.parameters = parameters;
	}

	public SimulatorStatusCodes getCode() {
		return code;
	}
	
	public Object[] getParameters() {
		return parameters;
	}
}
