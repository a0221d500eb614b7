/*
 * Hands out the data access objects the rest of the program uses, and each getter returns the
 * JDBC-backed implementation of one DAO interface. The class has no fields, so every getter except
 * getPatternStateDAO builds a new object on each call, and the caller owns the object it gets.
 * ContactDataDAOJdbcImpl and ResponseDataDAOJdbcImpl are each returned by two getters, once typed
 * as ILoggingDAO and once as ILoaderDAO. The getters need no set-up and can be called in any
 * order.
 */
package com.pridaria.interact.dao;

import com.pridaria.interact.dao.jdbc.ConstraintDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.ContactDataDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.CustomLoggerDataDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.DefaultedStatsDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.EligibilityStatsDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.EventActivityDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.EventPatternDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.IDsByTypeDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.MetadataDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.PatternStateDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.RTDepGlobalDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.RTDeploymentDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.RTTokenDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.ResponseDataDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.TriggeredMessageDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.UserEventActivityDAOJdbcImpl;
import com.pridaria.interact.dao.jdbc.XSessionResponseDataDAOJdbcImpl;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartRuntimeDAO;
import com.pridaria.interact.flowchart.dataaccess.jdbcImpl.FlowchartRuntimeDAOJdbcImpl;

public class DAOFactory {
    
    /**
     * Each call constructs a fresh flowchart runtime DAO, because nothing is cached here, so two
     * calls never return the same object.
     */
    public static IFlowchartRuntimeDAO getFlowchartRuntimeDAO() {
        return new FlowchartRuntimeDAOJdbcImpl();
    }
    
	public static ILoggingDAO getContactDataDAO() {
		return new ContactDataDAOJdbcImpl();
	}
	
	/**
	 * Builds a separate ContactDataDAOJdbcImpl from getContactDataDAO, typed as ILoaderDAO, so a
	 * caller that logs and loads contact data through both getters holds two distinct instances.
	 */
	public static ILoaderDAO getContactDataLoaderDAO() {
		return new ContactDataDAOJdbcImpl();
	}
	
	public static ILoggingDAO getDefaultedStatsDAO() {
		return new DefaultedStatsDAOJdbcImpl();
	}
	
	public static ILoggingDAO getEligibilityStatsDAO() {
		return new EligibilityStatsDAOJdbcImpl();
	}
	
	public static ILoggingDAO getEventActivityDAO() {
		return new EventActivityDAOJdbcImpl();
	}
	
	public static ILoggingDAO getUserEventActivityDAO() {
		return new UserEventActivityDAOJdbcImpl();
	}
	
	public static ILoggingDAO getResponseDataDAO() {
		return new ResponseDataDAOJdbcImpl();
	}
	
	/**
	 * Like getContactDataLoaderDAO, this gives a second ResponseDataDAOJdbcImpl object that is
	 * exposed through the loader interface instead of the logging one.
	 */
	public static ILoaderDAO getResponseDataLoaderDAO() {
		return new ResponseDataDAOJdbcImpl();
	}
	
	public static ILoggingDAO getXSessionResponseDataDAO() {
		return new XSessionResponseDataDAOJdbcImpl();
	}
	
	public static IIDsByTypeDAO getIDsByTypeDAO() {
		return new IDsByTypeDAOJdbcImpl();
	}
	
	public static MetadataDAO getMetadataDAO() {
	    return new MetadataDAOJdbcImpl();
	}
	
	public static RTDeploymentDAO getRTDeplomentDAO() {
	    return new RTDeploymentDAOJdbcImpl();
	}
	
	public static RTTokenDAO getRTTokenDAO() {
	    return new RTTokenDAOJdbcImpl();
	}
	
	public static RTDepGlobalDAO getRTDepGlobalDAO() {
	    return new RTDepGlobalDAOJdbcImpl();
	}
	
	public static ILoggingDAO getCustomLoggerDAO() {

		return new CustomLoggerDataDAOJdbcImpl();
	}
	
    public static IConstraintDAO getConstraintDAO() {
        return new ConstraintDAOJdbcImpl();
    }
    
    public static PatternStateDAO getPatternStateDAO() {
        // This is the only getter here that does not construct an object: it delegates to
        // PatternStateDAOJdbcImpl.getInstance, so whether callers share one instance is decided by
        // that method.
        return PatternStateDAOJdbcImpl.getInstance();
    }

    public static EventPatternDAO getEventPatternDAO() {
        return new EventPatternDAOJdbcImpl();
    }

    public static TriggeredMessageDAO getTriggeredMessageDAO() {
        return new TriggeredMessageDAOJdbcImpl();
    }


}
