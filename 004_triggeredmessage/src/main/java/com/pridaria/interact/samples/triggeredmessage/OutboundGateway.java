/*
 * Writes a plain-text report of delivered offers to a named file or to standard output. initialize
 * merges the configuration into initParameters and opens the writer. deliver writes each offer's
 * name, codes, treatment code and extra attributes, plus any profile data. shutdown flushes the
 * writer and closes it only if it is a file. validate copies the session parameters into the
 * caller's map and returns the offers unchanged. initialize must run before deliver, because
 * deliver uses the writer it creates.
 */
package com.pridaria.interact.samples.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.IGateway;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OutboundGateway implements IGateway {


	@Override
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	private String name;
	
	/**
	 * Holds the configuration across initialize calls, and putAll overwrites keys already present.
	 */
	private final Map<String, String> initParameters;

	private BufferedWriter writer = null;

	/**
	 * Set only when the writer wraps a file this gateway opened, so shutdown leaves System.out
	 * open.
	 */
	private boolean closeWriter = false;

	public OutboundGateway() {
		initParameters = new HashMap<String, String>();
	}

	@Override
	public void initialize(Map<String, String> configurationData)
			throws CalloutException {

		System.out.println("Initializing SampleOutboundGateway");

		if (configurationData != null && !configurationData.isEmpty()) {
			initParameters.putAll(configurationData);
		}

		// With no outputFileName entry, or when opening the file fails, the writer falls back to
		// standard output below.
		final String fileName = this.initParameters.get("outputFileName");
		if (null != fileName) {
			try {
				this.writer = new BufferedWriter(new FileWriter(fileName));
				this.closeWriter = true;
			} catch (final IOException e1) {
				System.out.println("Error opening file for write: "
						+ fileName + " - use system stdout instead");
				e1.printStackTrace();
			}
		}

		if (null == this.writer) {
			this.writer = new BufferedWriter(new OutputStreamWriter(System.out));
		}

		System.out.println("SampleOutboundGateway initialize complete");
	}

	@Override
	public void shutdown(Map<String, String> configurationData) throws CalloutException {

		System.out.println("Shutting down SampleOutboundGateway");

		if (null != writer) {
			try {
				writer.flush();
				if (closeWriter) {
					writer.close();
				}
			} catch (IOException e) {
				// A failure to flush or close reaches the caller as a CalloutException with the
				// IOException as its cause.
				throw new CalloutException("Error closing the output", e);
			}
		}
	}

	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery, Map<String, Object> parameterMap,String channel) {
		// Each session value is put under its parameter name, replacing any existing entry, and
		// nothing is filtered from the offers.
		final Set<String> paramNames = sessionData.getParameterNames();
		for (final String param : paramNames) {
			parameterMap.put(param, sessionData.getValue(param));
		}
		return offersForDelivery;
	}

	@Override
	public void deliver(Collection<Offer> offers, NameValuePair[] profileData, String channel) {
		// Null or empty offers write nothing to the writer and only log to stdout.
		if (offers != null && offers.size() > 0) {
			try {
				writer.write("SampleConsoleGateway try to deliver following offers to channel '" + channel + "'");
				for (Offer o : offers) {
					writer.write("offer name : "+o.getOfferName()+"\n");
					writer.write("offer code : "+Arrays.asList(o.getOfferCode())+"\n");
					writer.write("treatment code : "+o.getTreatmentCode()+"\n");
					
					// include additional attributes
					writer.write("offer additional attributes : \n");
					// Arrays.asList turns the NameValuePair array into a list, so each pair prints
					// instead of the array reference.
					writer.write(Arrays.asList(o.getAdditionalAttributes()).toString()+"\n");
				}
				
				// include offer delivery parameters
				if(profileData != null && profileData.length>0) {
					writer.write("Offer deliver parameters : "+Arrays.asList(profileData) + "\n");
				}
				
				// Flushing here makes each delivery visible at once, since the stdout writer is
				// never closed.
				writer.flush();
			} catch (IOException e) {
				// An IOException stops the remaining writes and is not rethrown, so the caller
				// sees a normal return.
				e.printStackTrace();
			}
			
		} else {
			System.out.println("No offer is delivered via SampleOutboundGateway to channel '" + channel + "'");
		}
	}
}
