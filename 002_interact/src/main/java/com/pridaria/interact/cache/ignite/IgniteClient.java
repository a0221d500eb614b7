/*
 * Starts an Ignite client node that finds the grid by multicast discovery, then reads commands
 * from standard input to inspect caches. Each line has the form "<cache> <command>": allKeys
 * prints every key, stats prints the cache metrics, and any other word is looked up as a String
 * key. quit closes the node and exits the JVM.
 */
package com.pridaria.interact.cache.ignite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

import javax.cache.Cache;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMetrics;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;

public class IgniteClient {

	public static final void main(String[] args) throws Exception {
		Ignition.setClientMode(true);
		IgniteConfiguration igniteCfg = new IgniteConfiguration();

		// Expects the multicast group address and then the port. A missing argument throws at
		// once, and a non-numeric port fails in parseInt.
		String multicastGroupAddress = args[0];
		int multicastGroupPort = Integer.parseInt(args[1]);
		
		System.out.println("Connecting to cache grid using multicast " + multicastGroupAddress + ":" + multicastGroupPort);

		TcpDiscoverySpi discovery = new TcpDiscoverySpi();
		TcpDiscoveryMulticastIpFinder ipFinder = new TcpDiscoveryMulticastIpFinder();
		ipFinder.setMulticastGroup(multicastGroupAddress);
		ipFinder.setMulticastPort(multicastGroupPort);
		discovery.setIpFinder(ipFinder);

		igniteCfg.setDiscoverySpi(discovery);

		Ignite ignite = Ignition.start(igniteCfg);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String input = in.readLine();
			if (StringUtils.isBlank(input)) {
				continue;
			} else if (input.equalsIgnoreCase("quit")) {
				break;
			} else {
				// Split on single spaces, so "c  k" yields an empty command; words after the
				// second are ignored.
				String[] cmds = input.trim().split(" ");
				if (cmds.length < 2) {
					continue;
				} else {
					String cacheName = cmds[0];
					String cmd = cmds[1];
					// getOrCreateCache creates the named cache when it does not exist yet, so a
					// mistyped name adds a new empty cache to the grid.
					IgniteCache<Object, Object> cache = ignite.getOrCreateCache(cacheName);
					if (cmd.equalsIgnoreCase("allKeys")) {
						Iterator<Cache.Entry<Object, Object>> iter = cache.iterator();
						System.out.println("All keys:");
						while (iter.hasNext()) {
							System.out.println(iter.next().getKey());
						}
					} else {
						if (cmd.equalsIgnoreCase("stats")) {
							CacheMetrics mMetrics = cache.metrics();
							// Metrics go to standard error, while all other output goes to
							// standard output.
							System.err.println("Cache Stats: " + mMetrics);
						} else {
							Object value = cache.get(cmd);
							System.out.println("Value: " + value);
						}
					}
				}
			}
		}
		in.close();
		
		ignite.close();
		
		//stop JVM
		System.exit(0);
	}
	
}
