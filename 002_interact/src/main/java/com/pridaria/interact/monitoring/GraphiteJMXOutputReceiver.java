/*
 * Pushes one instance's usage figures to a Graphite server as plaintext metric lines, opening a
 * new TCP socket on each call. initialize must run first: it copies four required parameters into
 * fields, and output uses them to build the metric path prefix. output turns the usage values and
 * status into six lines and writes them in a fixed order; the instanceUrl, token and jmxDump
 * arguments are not read. shutdown does nothing.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class GraphiteJMXOutputReceiver implements IJMXOutputReceiver {

	private String graphiteIPAddress;
	private String clientId;
	private String serverGroup;
	private String vmName;
	
	public GraphiteJMXOutputReceiver() {
	}
	
	@Override
	public void initialize(Map<String, String> parameters)
			throws CalloutException {
		// Each key is required and the keys are checked in order, so only the first missing key is
		// reported; fields set before that point keep their values.
		if(parameters.containsKey("graphite_ip_address")) {
			this.graphiteIPAddress = parameters.get("graphite_ip_address");
		} else {
			throw new CalloutException("Please configure Graphite server IP address in platform configuration.");
		}
		if(parameters.containsKey("clientId")) {
			this.clientId = parameters.get("clientId");
		} else {
			throw new CalloutException("Please configure RT node client ID in platform configuration.");
		}
		if(parameters.containsKey("serverGroup")) {
			this.serverGroup = parameters.get("serverGroup");
		} else {
			throw new CalloutException("Please configure RT node server group in platform configuration.");
		}		
		if(parameters.containsKey("vmName")) {
			this.vmName = parameters.get("vmName");
		} else {
			throw new CalloutException("Please configure RT node vm name in platform configuration.");
		}		
		
	}

	@Override
	public void shutdown() {		
	}

	@Override
	public void output(String instanceName, String instanceUrl, String token, IUsage usage, Map<String, Map<String, Object>> jmxDump) throws CalloutException {
		try {
            // The port is fixed here and is not taken from the parameters.
            int graphitePort = 2003;
		
            InetAddress graphiteServer = InetAddress.getByName(this.graphiteIPAddress);
            
            Socket graphiteSocket = new Socket(graphiteServer,graphitePort);
		
            Writer writer = new OutputStreamWriter(graphiteSocket.getOutputStream());
		
            // With clientId "c1" and serverGroup "g1" this gives "unicacloudadmin.c1.g1.", and the
            // host label is then appended to it.
            String prefix = "unicacloudadmin" + "." + this.clientId +  "." + this.serverGroup + ".";
            
            // A name without "@" supplies the host label itself; otherwise the configured vmName
            // is used. Either way only the text before the first dot is kept.
            if (!instanceName.contains("@")) {
            	prefix += this.removeDomainFromString(instanceName);
            } else {
            	prefix += this.removeDomainFromString(this.vmName);
            }             
            
            // Usage reports fractions, which are scaled to percent here, so 0.42 becomes 42.0.
            float memUsage = usage.getMemoryUsage()*100;
            float cpuUsage = usage.getCpuUsage()*100;
            float avgTransTime = usage.getAverageTransactionTime();
            int errorCount = usage.getErrorCount();
            int transCount = usage.getTransactionCount();
            // Status maps to a number: "alive" gives 1, "terminate" gives 0, and any other value
            // gives -1.
            int runstate;
            if(usage.getStatus().equals("alive")) {
            	runstate = 1;
            } else {
            	if(usage.getStatus().equals("terminate")) {
            		runstate = 0;
            	} else {
            		runstate = -1;
            	}
            }            
            
            // Each line is flushed as soon as it is written, so the metrics go out in the order
            // cpu, memory, average time, errors, transactions, runstate.
            writer.write(this.makeCarbonDataString(prefix, "cpuusage", cpuUsage));
            writer.flush();
            writer.write(this.makeCarbonDataString(prefix, "memusage", memUsage));
            writer.flush();
            writer.write(this.makeCarbonDataString(prefix, "avg_transac_time", avgTransTime));
            writer.flush();
            writer.write(this.makeCarbonDataString(prefix, "error_count", errorCount));
            writer.flush();
            writer.write(this.makeCarbonDataString(prefix, "transac_count", transCount));
            writer.flush();
            writer.write(this.makeCarbonDataString(prefix, "runstate", runstate));
            writer.flush();
            graphiteSocket.close();
            
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Builds "prefix.metric value seconds" plus a newline. A Float prints as "42.0" and an int as
	 * "3", and the timestamp is the current time in milliseconds divided by 1000 and rounded.
	 */
	private String makeCarbonDataString(String prefix, String metricName, Object metricValue) {
		return prefix + "." + metricName + " " + metricValue.toString() + " " + Math.round(System.currentTimeMillis() / 1000.0) + "\n";
	}
	
	/**
	 * Returns the text before the first dot, or the whole string when there is no dot: "a.b.c"
	 * gives "a", and ".x" gives an empty string.
	 */
	private String removeDomainFromString(String prefix) {
		if(prefix.indexOf(".") >= 0) {
			return prefix.substring(0,prefix.indexOf(".")); 
		} else {
			return prefix;
		}
	}

}
