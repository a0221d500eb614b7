package com.pridaria.interact.samples.externalcallout;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.IAffiniumExternalCallout;
import com.pridaria.interact.session.AudienceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is a sample implementation of the IAffiniumExternalCallout to work with Interact.
 * 
 *
 */
public class SampleExternalCallout implements IAffiniumExternalCallout {

	@Override
	public void initialize(Map<String, String> configurationData) throws CalloutException {
		try {
			System.out.println("Calling the externalCallout initialization");
			System.out.println("Configuration passed into initialization include");
			// configurationData must be non-null. Any exception in this block, including a
			// NullPointerException, is wrapped as CalloutException.
			for (Map.Entry<String, String> e : configurationData.entrySet()) {
				System.out.println(e.getKey() + "=" + e.getValue());
			}
			System.out.println("externalCallout initialization complete");
		} catch (Exception e) {
			//catch an exception, let's rethrow it
			throw new CalloutException(e);
		}
	}

	@Override
	public int getNumberOfArguments() {
		//number of arguments expected from callers to the method
		return 1;
	}

	@Override
	public List<String> getValue(AudienceId audienceId, Map<String, String> configData, Object... arguments) throws CalloutException {
		List<String> result = null;
		try {
			System.out.println("Calling externalCallout getValue");
			System.out.println("AudienceID:" + audienceId);
			System.out.println("Arguments:");
			for (Object arg : arguments) {
				System.out.println(arg);
			}
			System.out.println("end arguments");
			//simple demo purpose only, doesn't do anything useful
			result = new ArrayList<String>();
			// The first argument must be a String. A missing, null or non-String argument throws,
			// and the catch wraps it. The result is the length as text, so "hello" gives ["5"].
			String arg1 = (String) arguments[0];
			System.out.println("length:" + arg1.length());
			result.add(String.valueOf(arg1.length()));
			System.out.println("Calling externalCallout getValue completed");
		} catch (Exception e) {
			//catch an exception, let's rethrow it
			throw new CalloutException(e);
		}

		//simple demo purpose only, doesn't do anything useful
		return result;
	}

	@Override
	public void shutdown(Map<String, String> configurationData) throws CalloutException {
		try {
			System.out.println("Calling the externalCallout shutdown");
			System.out.println("Configuration passed into shutdown include");
			for (Map.Entry<String, String> e : configurationData.entrySet()) {
				System.out.println(e.getKey() + "=" + e.getValue());
			}
			System.out.println("externalCallout shutdown complete");
		} catch (Exception e) {
			//catch an exception, let's rethrow it
			throw new CalloutException(e);
		}
	}

}
