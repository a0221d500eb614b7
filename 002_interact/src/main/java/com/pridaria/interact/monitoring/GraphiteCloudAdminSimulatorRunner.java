/*
 * Sends one batch of random node metrics to a Graphite server as Carbon plaintext lines on port
 * 2003. The constructor picks a random four-character node name and a node type. Each run opens a
 * socket, writes six metric lines under a prefix built from the client, node type and node name,
 * echoes each line to stdout, and then closes the socket.
 */
package com.pridaria.interact.monitoring;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A simple simulator for cloud admin node metrics.
 */
public class GraphiteCloudAdminSimulatorRunner implements Runnable {
	private String clientName;
	private String nodeName;
	private String nodeType;
	private String graphiteIPAddress;
	/**
	 * The node name and type are fixed when the runner is built, so repeated runs of one instance
	 * report the same node.
	 */
	private Random random = new Random();

	private static final int MIN_RAND_NUM = 0;
	private static final int MAX_RAND_NUM = 100;
	private static final int GRAPHITE_PORT = 2003;
	private static final String ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final List<String> NODE_TYPE_LIST = Arrays.asList("prod",
			"dev", "test");

	public GraphiteCloudAdminSimulatorRunner(String clientName,
			String graphiteIPAddress) {
		this.clientName = clientName;
		this.graphiteIPAddress = graphiteIPAddress;
		nodeName = "node" + randomString(4);
		nodeType = getRandStringFromList(NODE_TYPE_LIST);
	}

	@Override
	public void run() {
		try {
			InetAddress graphiteServer = InetAddress.getByName(graphiteIPAddress);
			Socket graphiteSocket = new Socket(graphiteServer, GRAPHITE_PORT);

			// The usage and time metrics are floats in [0, 100). The error and transaction counts
			// are integers from 0 to 100, from nextInt(101). runstate is 0 or 1. Each line is
			// flushed as soon as it is written.
			Writer writer = new OutputStreamWriter(graphiteSocket.getOutputStream());

			/*
			 * Send node level analytics 
			 */
			String prefix = "unicacloudadmin." + clientName + "." + nodeType + "." + nodeName;

			/* cpuUsage */
			writer.write(makeCarbonDataString(prefix, "cpuusage", (MIN_RAND_NUM + random.nextFloat() * (MAX_RAND_NUM - MIN_RAND_NUM))));
			writer.flush();

			/* memUsage */
			writer.write(makeCarbonDataString(prefix, "memusage", (MIN_RAND_NUM + random.nextFloat() * (MAX_RAND_NUM - MIN_RAND_NUM))));
			writer.flush();

			/* avgTransac */
			writer.write(makeCarbonDataString(prefix, "avg_transac_time", (MIN_RAND_NUM + random.nextFloat() * (MAX_RAND_NUM - MIN_RAND_NUM))));
			writer.flush();

			/* error Count */
			writer.write(makeCarbonDataString(prefix, "error_count", random.nextInt(101)));
			writer.flush();

			/* transact Count */
			writer.write(makeCarbonDataString(prefix, "transac_count", random.nextInt(101)));
			writer.flush();

			/* runstate */
			writer.write(makeCarbonDataString(prefix, "runstate", Math.random() < 0.5 ? 0 : 1));
			writer.flush();

			graphiteSocket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		// Each character is drawn uniformly from the 36 letters and digits.
		for (int i = 0; i < len; i++)
			sb.append(ALPHANUMERIC_CHARS.charAt(random.nextInt(ALPHANUMERIC_CHARS.length())));
		return sb.toString();
	}

	private String getRandStringFromList(List<String> list) {
		int index = random.nextInt(list.size());
		return list.get(index);
	}

	/**
	 * Builds a Carbon line in the form "path value seconds" ending in a newline. The time is
	 * milliseconds divided by 1000 and rounded, so 1234567890600 ms becomes 1234567891.
	 */
	private String makeCarbonDataString(String prefix, String metricName, Object metricValue) {
		String data = prefix + "." + metricName + " " + metricValue.toString() +
				 " " + Math.round(System.currentTimeMillis() / 1000.0) + "\n";
		System.out.println(data);
		return data;
	}
}
