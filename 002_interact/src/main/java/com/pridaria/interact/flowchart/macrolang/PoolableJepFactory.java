/*
 * Hands out reusable Jep evaluators from a commons-pool GenericObjectPool, so Jep objects are
 * built once and then shared. The inner factory builds each Jep with the inherited initializeJep,
 * using the context given to the constructor. It clears a Jep's variables when the Jep is
 * returned. Callers should pair each getJep with a returnJep.
 */
package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.Jep;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.FlowchartBean;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * JepFactory implementation that uses apache GenericObjectPool to manage and reuse Jep objects
 */
public class PoolableJepFactory extends JepFactory {

	private ObjectPool jepPool;
	/**
	 * Read from a JVM system property and defaults to 0, so the configured thread count sets the
	 * pool size unless the property is larger.
	 */
	private static int poolSize = Integer.getInteger("com.ibm.interact.JepPoolSize", 0);

	/**
	 * Constructor
	 * 
	 * @param evalContext
	 */
	public PoolableJepFactory(EvalContext evalContext) {
		GenericObjectPool genericJepPool = 
			new GenericObjectPool( new PoolableJepFactoryImpl(evalContext));
		long time = -1;
		// A non-positive interval means the pool runs no eviction thread, so idle Jep objects stay
		// in the pool.
		genericJepPool.setTimeBetweenEvictionRunsMillis(time);
		genericJepPool.setTestOnBorrow(false);
		genericJepPool.setTestOnReturn(false);
		genericJepPool.setTestWhileIdle(false);

		int maxJepCount;
		ConfigurationManager configurationManager = ConfigurationManager.getInstance();
		FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
		int maxThreads = flowchartBean.getMaxNumberOfProcessBoxThreads();
		// Pool size is the larger of the two values: property 0 with 8 threads gives 8, and
		// property 12 with 8 threads gives 12.
		if(poolSize > maxThreads)
			maxJepCount = poolSize;
		else
			maxJepCount = maxThreads;
		genericJepPool.setMaxActive(maxJepCount);
		genericJepPool.setMaxIdle(maxJepCount);
		genericJepPool.setMinIdle(maxJepCount);
		// Value 2 is GenericObjectPool's grow policy: a borrow beyond maxActive creates a new Jep
		// instead of blocking or failing.
		byte WHEN_EXHAUSTED_GROW = 2; 
		genericJepPool.setWhenExhaustedAction(WHEN_EXHAUSTED_GROW);
		jepPool = genericJepPool;
	}

	@Override
	public Jep getJep( EvalContext evalContext ) {
		Jep jep = null;
		try {
			jep = (Jep) jepPool.borrowObject();
		} catch ( Exception e ) {
			throw new RuntimeException( "borrowObject thew an exception", e);
		}
		return jep;
	}

	@Override
	public void returnJep( Jep jep ) {
		try {
			jepPool.returnObject( jep );
		} catch ( Exception e ) {
			throw new RuntimeException( "returnObject threw an exception", e);
		} 
	}

	private class PoolableJepFactoryImpl implements PoolableObjectFactory {

		private EvalContext evalContext;
		
		/**
		 * Constructor
		 * @param evalContext
		 */
		public PoolableJepFactoryImpl(EvalContext evalContext) {
			this.evalContext = evalContext;
		}

		public void activateObject( Object obj ) throws Exception {
			//there is nothing to do here
		}

		public void destroyObject( Object obj ) throws Exception {
			//we don't need to do anything here
		}

		public Object makeObject() throws Exception {
			Jep jep = initializeJep(evalContext);
			return jep;
		}

		/**
		 * The pool calls this on return, so the next borrower gets no variables from the previous
		 * user.
		 */
		public void passivateObject(Object obj) throws Exception {
			Jep jep = (Jep)obj;
			//clear the variables, so this object can be reused
			clearVariables( jep );
		}

		public boolean validateObject( Object obj ) {
			//no validation is done; every object is considered valid
			return true;
		}
	}
}
