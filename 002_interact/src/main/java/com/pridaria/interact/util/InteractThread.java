package com.pridaria.interact.util;

import com.pridaria.interact.logging.InteractLogger;

/**
 * Base class for all InterACT threads to extend
 *
 */
public abstract class InteractThread extends Thread {
	private static final InteractLogger _logger = InteractLogger.getLogger(InteractThread.class);
	
	/**
	 * Volatile so that a shutdown called from another thread is seen by the run loop without
	 * locking.
	 */
	private volatile boolean active = true;

	protected final short workerId;
	
	public InteractThread(Runnable r, String name, short workerId) {
		// The worker id is appended to the name, so a thread built with "Loader" and id 3 is named
		// "Loader-3".
		super(r, name + "-" + workerId);
		
		this.workerId = workerId;
	}
	
	public InteractThread(short workerId) {
		this.workerId = workerId;
		// getClass() gives the concrete subclass, so a subclass named Sweeper with id 2 is named
		// "Sweeper-2".
		this.setName(getClass().getSimpleName() + "-" + workerId);
	}
	
	public InteractThread(){
	    this((short)0);
	}
	
	public InteractThread(String name){
	    super(name);
	    this.workerId = 0;
	}
	
	/**
	 * Used for shutting down.
	 * @return false if the thread is signalled to stop or die.
	 */
	public boolean isActive() {
		return this.active;
	}
	
	/**
	 * Signals this thread to stop and interrupts it.
	 */
	public void shutdown() {
		// The flag is cleared before the interrupt, so a thread woken from a blocking call sees
		// isActive() false when it checks.
		active = false;
		interrupt();
	}

	public void initialize() {
		// override for extension
	}

	//we are overriding this method here for debugging purpose only
	@Override
	public void interrupt() {
		
		if (_logger.isTraceEnabled()) {
			// These frames belong to the calling thread, so the trace shows who requested the
			// interrupt; the first frames include getStackTrace and this method.
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			int elemToPrint = Math.min(10, elements.length);
			StringBuilder msg = new StringBuilder();
			for (int idx = 0; idx < elemToPrint; idx++) {
				msg.append("\n\t").append(elements[idx].toString());
			}
			_logger.trace("Thread " + getName() + " (" + getId() + ") is interrupted by:" + msg.toString());
		}
		
		super.interrupt();
	}
	
	@Override
	public abstract void run();
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity is the thread id plus the name; changing the name after the thread is placed in
		// a hash collection breaks lookup.
		result = prime * result + (int)getId();
		result = prime * result + getName().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final InteractThread other = (InteractThread) obj;
		if (getId() != other.getId())
			return false;
		if (!getName().equals(other.getName()))
			return false;
		return true;
	}
}
