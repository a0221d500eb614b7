package com.pridaria.interact.util.jms;

/**
 * Enum to represents the different types of JMS Provider Implementations
 * supported by Interact
 * 
 * 
 */
public enum JMSTypes {
	/**
	 * In Memory Queue
	 */
	InMemoryQueue("InMemoryQueue"), 
	/**
	 * IBM MQ
	 */
	IBMMQ("IBM MQ"), 
	/**
	 * JMS Queue
	 */
	JMSQueueWithJNDI("JMSQueue"), 
	
	/**
	 * Custom - Should be used whenever a new JMS implementation is needed
	 */
	Custom("Custom");

	private final String name;

	private JMSTypes(String name) {
		this.name = name;
	}
	
	/**
	 * Get the user presentable name
	 * @return the user presentable name
	 */
	public String getName(){
		return name;
	}
	/**
	 * Get the JMSType for the given name. REturn null if it is invalid.
	 * @param name the name to look up, compared ignoring case
	 * @return JMSType
	 */
	public static JMSTypes getJMSType(String name) {
		JMSTypes type = null;
		
		for (JMSTypes t : JMSTypes.values()) {
			// Matches the display names, not the constant names, so "IBM MQ" resolves to IBMMQ
			// while "IBMMQ" and "JMSQueueWithJNDI" give null; a null name also gives null.
			if (t.name.equalsIgnoreCase(name)) {
				type = t;
				break;
			}
		}
		
		return type ;
		
	}

}
