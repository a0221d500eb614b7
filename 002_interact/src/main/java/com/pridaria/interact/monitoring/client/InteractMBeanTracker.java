package com.pridaria.interact.monitoring.client;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

/**
 * The tracker class for various dynamic statistics MBeans collects
 * data points at pre-determined intervals (say, every 5 seconds) for a given
 * period of time (say, 10 minutes), and writes the collected data
 * into datafiles with a prefix name, one for each bean, in a given directory
 */
public class InteractMBeanTracker {

	/**
	 * List of JMX MBeans to be polled
	 */
	private List<String> polledBeanNames = new ArrayList<String>();
	
	/**
	 * Name of java package by which MBeans are traced
	 * Only the MBeans whose java package name start with this 
	 * name will be traced
	 */
	private String classNamePattern = null;
	
	/**
	 * Poll interval in seconds. Default is 5 seconds
	 */
	private int pollingInterval = 5;
	
	/**
	 * The format string of the generated MBean file name
	 */
	private String fileNamePrefix = "MBeanData_{0}.dat";
	
	/**
	 * The number of entries to write into data files before exiting
	 */
	private long numberOfEntriesToWrite = 1;
	
	/**
	 * Where the data files are written.
	 * Default is java temp directory
	 */
	private String outputDir = System.getProperty("java.io.tmpdir");
	
	/**
	 * Whether to write to console as well
	 */
	private boolean toConsole = false;
	
	/**
	 * The name of the Interact run-time server
	 */
	private String hostName = "localhost";
	
	/**
	 * The port number of the Interact server to connect
	 */
	private String portNum = "9998";
	
	/**
	 * The JMX protocol to connect - jmxmp or rmi
	 */
	private String protocol = "jmxmp";
	
	/**
	 * Resets the MBeans to start with fresh statistics
	 */
	private boolean reset = false;
	
	/**
	 * The main method of MBean polling client
	 * @param args the program arguments
	 */
	public static void main(String[] args) {
		// The tracker keeps the defaults from its field initializers for every option not given on
		// the command line.
		InteractMBeanTracker tracker = new InteractMBeanTracker();
		try {
			tracker.processArgs(args);
		} catch (Exception e) {
			// processArgs throws when a flag that takes a value is the last argument (for example
			// a trailing "-h"), because args[i] after i++ goes out of bounds; that prints the
			// usage text and exits with status 1.
			printUsageAndQuit();
		}
		try {
			tracker.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes program arguments and sets the class member variables
	 * accordingly
	 * @param args the program arguments
	 */
	private void processArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-help")) {
				printUsageAndQuit();
			} else if (args[i].equalsIgnoreCase("-reset")) {
				reset = true;
			} else if (args[i].equalsIgnoreCase("-h")) {
				i++;
				hostName = args[i];
			} else if (args[i].equalsIgnoreCase("-p")) {
				i++;
				portNum = args[i];
			} else if (args[i].equalsIgnoreCase("-prot")) {
				i++;
				protocol = args[i];
				if (protocol.equalsIgnoreCase("jmxmp") || protocol.equalsIgnoreCase("rmi")) {
					// all good
				} else {
					System.out.println("Error: protocol must be either jmxmp or rmi");
					return;
				}
			} else if (args[i].equals("-c")) {
				i++;
				classNamePattern = args[i].trim();
			} else if (args[i].equalsIgnoreCase("-m")) {
				i++;
				String mbeans = args[i];
				StringTokenizer st = new StringTokenizer(mbeans, ",");
				while(st.hasMoreTokens()) {
					polledBeanNames.add(st.nextToken().trim());
				}
			} else if (args[i].equalsIgnoreCase("-int")) {
				try {
					i++;
					// Integer.valueOf is unboxed into the int field, so a value such as "10" means
					// ten seconds between polls.
					pollingInterval = Integer.valueOf(args[i]);
				} catch (NumberFormatException e) {
					System.out.println("Error: invalid poll interval. Please specify a number");
				}
			} else if (args[i].equalsIgnoreCase("-dir")) {
				i++;
				outputDir = args[i];
			} else if (args[i].equalsIgnoreCase("-num")) {
				try {
					i++;
					// The int result is widened into the long counter, so values above
					// Integer.MAX_VALUE are rejected here even though the field is a long.
					numberOfEntriesToWrite = Integer.valueOf(args[i]);
				} catch (NumberFormatException e) {
					System.out.println("Error: invalid number of polls. Please specify a number");
				}
			} else if (args[i].equalsIgnoreCase("-verbose")) {
				toConsole = true;
			}
		}
		// If no MBean is specified, add defaults
		if (polledBeanNames.size() == 0 && classNamePattern == null) {
			polledBeanNames.add("ServiceAPIMonitorObject");
			polledBeanNames.add("FlowchartEngineStats");
		}
	}
	
	/**
	 * Prints the usage of InteractMBeanTracker and quits
	 */
	private static void printUsageAndQuit() {
		System.out.println("Usage:");
		System.out.println("InteractMBeanTracker [ -h host ] [ -p port ] [ -prot protocol ] [ -m mbeans | -c package pattern] [ -int interval ] [ -dir outputDirectory ] [ -num numberOfPolls ] [ -verbose ] [-reset]");
		System.out.println("  -h host \tMBean server, default is localhost");
		System.out.println("  -p port \tMBean server listening port, default 9998");
		System.out.println("  -prot protocol \tEither jmxmp or rmi, default jmxmp");
		System.out.println("  -m mbeans \tMbean names separated by comma, default \"ServiceAPIMonitorObject,FlowchartEngineStats\"");
		System.out.println("  -c class package pattern \tUse the MBeans whose package name starts with this pattern, ex: \"com.unica\"");
		System.out.println("  -int interval \tPoll interval in seconds, default 5");
		System.out.println("  -dir outputDirectory \tOutput directory for data files, default java.io.tmpdir");
		System.out.println("  -num numberOfPolls \tNumber of polls to perform before exiting, default 1");
		System.out.println("  -verbose \tWrite the polled result to console as well");
		System.out.println("  -reset \tReset any bean at the beginning of the polling interval");
		System.exit(1);
	}
	
	/**
	 * Execute MBean polling
	 * @throws Exception if polling fails
	 * (i.e. MBean query and connection exceptions are not caught
	 *  inside IOExceptions are logged to console)
	 */
	private void execute() throws Exception {
		// The reader does the connection, bean selection and optional reset; the tracker only
		// formats and writes what the reader collects.
		MBeanReader reader = new MBeanReader(hostName, portNum, protocol, reset, classNamePattern);
		reader.setPolledBeanNames(polledBeanNames);
		reader.start();

		// Iterate through the list of beans to be polled, if any, and get the attributes of those beans
		
		Map<ObjectName, MBeanAttributeInfo[]> beanAttributesMap = reader.getBeanAttributeMap();
		
		// Only beans whose attributes the reader has already collected during start() get a file
		// and a column header below.
		System.out.println("Polling started...");
		
		/* Open a buffered writer for each MBean */
		Map<ObjectName, BufferedWriter> writers = new HashMap<ObjectName, BufferedWriter>();
				
		// The finally block closes every writer opened so far and stops the reader, even if
		// opening a later file or polling fails.
		try {
			// Write the header (variable names) to each file 
			// headers contain bean type name and polled attribute names
			for (Map.Entry<ObjectName, MBeanAttributeInfo[]> entry : beanAttributesMap.entrySet()) {
				ObjectName objectName = entry.getKey();
				// All the name's keys (type, group, name), so beans that share a type get files of their own
				String shortName = objectName.getKeyPropertyListString();
		    	// Time is the first column in the result
			    BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + System.getProperty("file.separator") + MessageFormat.format(fileNamePrefix, shortName)));
			    // Each file starts with the bean type on its own line, then the column header
			    // line, then one data row per poll.
			    writer.write(objectName.getKeyProperty("type") + "\r\n");
		    	writers.put(objectName, writer);
		    	// Header column order follows the attribute array order, which the data rows below
		    	// reuse, so the columns line up.
		    	StringBuilder line = new StringBuilder("Time");
		    	MBeanAttributeInfo[] attrs = entry.getValue();
		    	for (MBeanAttributeInfo attrInfo : attrs) {
		    		line.append(", ");
		    		line.append(attrInfo.getName());
		    	}
		    	writer.write(line.toString());
		    	writer.write("\r\n");
			}
			
			// Query attribute values for beans every polling interval 
			for (int i = 0; i < numberOfEntriesToWrite; i++) {
				
				// record() refreshes the reader's result map in place; it must run before the rows
				// are built or they hold the previous poll's values.
				reader.record();
				
				// for each bean write the attribute values into writer
				for (Map.Entry<ObjectName, MBeanAttributeInfo[]> entry : beanAttributesMap.entrySet()) {
					// This is the same map instance on every call, refilled by record().
					Map<ObjectName, Map<String, Object>> results = reader.getResultMap();
					ObjectName objectName = entry.getKey();
					String shortName = objectName.getKeyProperty("type");
					String groupName = objectName.getKeyProperty("group");
					BufferedWriter writer = writers.get(objectName);
					String dateLine = new Date().toString();
					// First write a date-time stamp so each row starts with time value
					StringBuilder line = new StringBuilder(dateLine);
			    	StringBuilder consoleLine = null; 
					if(toConsole) {
						consoleLine = new StringBuilder(shortName); 
						consoleLine.append(" (").append(groupName).append(")");
				    	consoleLine.append("\n");
				    	consoleLine.append(dateLine);
				    	consoleLine.append("\n");
					}
					for (MBeanAttributeInfo info : entry.getValue()) {
						line.append(", ");
						if(toConsole) {
							consoleLine.append(info.getName()).append(": ");
						}
						try {
							// A missing attribute value (not read in record) makes this throw; the
							// trace is printed and the column stays empty after its comma, so the
							// row keeps its column count.
							String attrValue = results.get(objectName).get(info.getName()).toString();
							line.append(attrValue);
							if(toConsole) {
								consoleLine.append(attrValue).append("\n");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Rows use "\r\n" endings to match the header lines.
					writer.write(line.toString() + "\r\n");
					if(toConsole) {
						System.out.print(consoleLine.toString());
				    	System.out.println("--------------------");
					}
				}

				try {
					// If the remaining number of entries to write is more than 1
					// then sleep. This is to avoid wasting the last sleep time after
					// the last polling
					if ((numberOfEntriesToWrite - i) > 1) 
						Thread.sleep(pollingInterval * 1000);
				} catch (InterruptedException e) {
					// An interrupt only cuts the current wait short; polling continues with the
					// next entry.
					e.printStackTrace();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// close the writers
			for (BufferedWriter writer : writers.values()) {
				try {
					// Closing flushes the BufferedWriter; rows still buffered would otherwise
					// never reach the file.
					if (writer != null) writer.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			// Runs after the writers close, so the JMX connection is released whether polling
			// succeeded or failed.
			reader.stop();
		}
		System.out.println("Polling complete");
	}
	
}
