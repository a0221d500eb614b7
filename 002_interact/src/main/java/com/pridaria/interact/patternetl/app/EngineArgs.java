package com.pridaria.interact.patternetl.app;

/**
 * Command-line options parsed from the engine's arguments.
 */
public class EngineArgs {

	private String userName = null; // Manager user login id
	private String password = null; // Manager user's password
	// command start/stop/forceStop/conf/help
	private String command = null;
	private String configName = null;
	
	/**
	 * Getter for username.
	 * 
	 * @return
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Setter for username.
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Getter for user's password.
	 * 
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Setter for user password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Getter for command.
	 * 
	 * @return
	 */
	public String getCommand() {
		return command;
	}
	
	/**
	 * Setter for command.
	 * 
	 * @param command
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * Getter for configuration name.
	 * 
	 * @return
	 */
	public String getConfigName() {
		return configName;
	}
	
	/**
	 * Setter for configuration name.
	 * 
	 * @param configName
	 */
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	
	/**
	 * Helper method to check credentials.
	 *  
	 * @param checkPassword
	 * @return
	 */
	public boolean isValidCredentials(boolean checkPassword) {
		// A user name is always required; the password is checked only when asked, and an empty
		// password still counts as present.
		if ( userName == null || userName.isEmpty() ) {
			return false;
		}  else if ( !checkPassword) {
			return true;
		} else {
			return ( password != null );
		}
	}
	
	/**
	 * Helper method to extract arguments of engine.
	 * 
	 * @param args
	 * @return
	 */
	public static EngineArgs extractArgs(String [] args) {
		
		EngineArgs peargs = new EngineArgs();
		
		// Options are case-insensitive and a flag with no following value is ignored; when a flag
		// repeats, the last value wins, and so does the last command word.
		for ( int x = 0; x < args.length; x++) {
			// Values are consumed by advancing x, so "-u start" takes "start" as the user name,
			// not as a command.
			if ( "-u".equalsIgnoreCase( args[x] )) {
				if ( (x+1)< args.length ) { peargs.setUserName( args[++x] ); }
			} else if ( "-p".equalsIgnoreCase( args[x] ) ) {
				if ( (x+1)< args.length ) { peargs.setPassword( args[++x] ); }
			} else if ( "-c".equalsIgnoreCase( args[x] ) ) {
				if ( (x+1)< args.length ) { peargs.setConfigName( args[++x] ); }
			} else if ( "start".equalsIgnoreCase( args[x] ) ) {
				peargs.setCommand( args[x] );
			} else if ( "stop".equalsIgnoreCase( args[x] ) ) {
				peargs.setCommand( args[x] );
			} else if ( "forcestop".equalsIgnoreCase( args[x] ) ) {
				peargs.setCommand( args[x] );
			} else if ( "conf".equalsIgnoreCase( args[x] ) ) {
				peargs.setCommand( args[x] );
			} else if ( "help".equalsIgnoreCase( args[x] ) ) {
				peargs.setCommand( args[x] );
			}
		}
		
		return peargs;
	}
	
	@Override
	public String toString() {
		// The password is left out so this can be logged.
		return "EngineArgs{"
				+ "\nUsername=" + userName 
				+", Configuration=" + configName
				+", Command=" + command
				+ '}';
	}
}
