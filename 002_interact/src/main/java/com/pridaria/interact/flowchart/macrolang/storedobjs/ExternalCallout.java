/*
 * Loads the configured external callout plugin classes and exposes them to expressions through a
 * Jep function that calls a named callout once per audience ID. Two static maps keyed by callout
 * name hold each plugin class and its parameter map; initialize fills them through
 * addExternalCallout, and shutdown walks them. Each use of a callout, whether initialize, shutdown
 * or evaluation, creates a new instance through getCalloutInstance. ExternalCalloutImpl.run pops
 * the arguments and then the callout name from the Jep stack, calls getValue for each audience ID
 * of its EvalContext, and pushes a single ExprResult holding every result.
 */
package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ExternalCalloutBean;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.PluginUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registry of the configured external callouts and the Jep function
 * that invokes them.
 */
public class ExternalCallout {
    /**
     * Holds the plugin class per callout name, not an instance; as a Hashtable it rejects null
     * keys and values.
     */
    private static Map<String, Class<IAffiniumExternalCallout>> calloutMap = 
        new Hashtable<String,Class<IAffiniumExternalCallout>>();
    /**
     * Parameter map per callout name, handed to the callout's initialize, getValue and shutdown
     * calls.
     */
    private static Map<String, Map<String,String>> calloutConfig = new HashMap<String, Map<String,String>>();
    
    
    public final static String FUNCTION_NAME = "externalcallout";

    private static final InteractLogger logger = InteractLogger.getLogger(ExternalCallout.class);
    
    /**
     * Replaces both maps before loading, so callouts no longer in configuration are dropped; if
     * any callout fails, a SystemException is thrown and the maps keep only the callouts added
     * before it.
     */
    static public void initialize() throws SystemException {
        calloutMap = new Hashtable<String,Class<IAffiniumExternalCallout>>();
        calloutConfig = new HashMap<String, Map<String,String>>(); 
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
        List<String> calloutNames = flowchartBean.getExternalCallouts();
        for (String calloutName : calloutNames) {
            ExternalCalloutBean externalCalloutBean = configurationManager.getExternalCalloutBean(calloutName);
            String className = externalCalloutBean.getClassName();
            String classpath = externalCalloutBean.getClassPath();
            Map<String, String> configData = externalCalloutBean.getParameters();
            addExternalCallout(calloutName, className, classpath, configData);
        }
        logger.info("Successfully initialized External Callouts");
    }
    
    /**
     * Calls shutdown on a new instance of every registered callout with its stored parameters;
     * instantiation failures are skipped so the rest still shut down, but a CalloutException stops
     * the loop and is rethrown.
     */
    static public void shutdown() throws SystemException {
        for (String calloutName : calloutMap.keySet()) {
            Class<IAffiniumExternalCallout> classImpl = calloutMap.get(calloutName);
            try {
                IAffiniumExternalCallout calloutImpl = getCalloutInstance(classImpl);           
                Map<String, String> configurationData = calloutConfig.get(calloutName);
                calloutImpl.shutdown(configurationData);
                logger.info("Successfully shutdown callout " + calloutName);
            } catch (InstantiationException e) {
                // in case of error, just ignore
            } catch (IllegalAccessException e) {
                //in case of error, just ignore
            } catch (CalloutException e) {
                // Callouts later in the key order are not shut down once this is thrown.
                throw new SystemException(InteractErrorCode.EXTERNAL_CALLOUT_METHOD_ERROR, 
                    new Serializable[] {"shutdown", calloutName}, e);
            }
        }
        logger.info("Successfully shutdown External Callout");
    }
    
    /**
     * Loads the class through PluginUtil and runs initialize on a new instance; the class and
     * parameters are registered only after initialize succeeds, so a failing callout never appears
     * in the maps, and reusing a name replaces the earlier entry.
     */
    static public void addExternalCallout(String calloutName,
                                          String className,
                                          String classpath,
                                          Map<String, String> configData) throws SystemException {
        try {        
            Class<IAffiniumExternalCallout> calloutImplClass = 
                (Class<IAffiniumExternalCallout>)PluginUtil.getExternalClass(calloutName, className, classpath); 
            IAffiniumExternalCallout calloutInstance = getCalloutInstance(calloutImplClass);
            calloutInstance.initialize(configData);
            calloutMap.put(calloutName, calloutImplClass);
            calloutConfig.put(calloutName, configData);
            // The message is written only when debug logging is enabled.
            if (logger.isDebugEnabled())
                logger.info("Successfully initialized callout " + calloutName + " with class " + className + " from " + classpath);
        } catch (InstantiationException e) {
            throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, 
                new Serializable[] { className, calloutName }, e);
        } catch (IllegalAccessException e) {
            throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, 
                new Serializable[] { className, calloutName }, e);
        } catch (CalloutException e) {
            throw new SystemException(InteractErrorCode.EXTERNAL_CALLOUT_METHOD_ERROR, 
                new Serializable[] {"initialize", calloutName}, e);
        }
    }

    /**
     * Each call returns a separate function object with its own EvalContext.
     */
    static public PostfixMathCommand createImpl() {
        return new ExternalCalloutImpl();
    }

    /**
     * Jep function for callout invocation; the name is the first parameter and the callout's own
     * arguments follow.
     */
    static public class ExternalCalloutImpl extends PostfixMathCommand {
        private transient EvalContext evalContext;
        private static final long serialVersionUID = 1L;

        public ExternalCalloutImpl() {
            // In Jep, -1 declares a variable number of parameters, so the count is read from
            // curNumberOfParameters on each run.
            super.numberOfParameters = -1;
        }
        
        /**
         * Must be called before run, which reads the audience IDs from this context.
         */
        public void setEvalContext(EvalContext evalContext) {
            this.evalContext = evalContext;
        }

        /**
         * curNumberOfParameters counts the name plus the arguments, and the name sits deepest on
         * the stack. Example: externalcallout("X", a, b) gives a count of 3 and passedArguments of
         * length 2; the first pop, b, goes to position 3-0-2=1, the second, a, to position 0, and
         * "X" is popped last.
         */
        public void run(Stack<Object> stack) throws EvaluationException {
            // A count of zero leaves no callout name to pop.
            if (curNumberOfParameters == 0) {
                Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, 
                        new Serializable[]{"ExternalCallout"});
                throw new EvaluationException(t);
            }
            // the arguments to the callout
            Object[] passedArguments = new Object[super.curNumberOfParameters-1];
            // Filling from the end keeps the arguments in the order they were written.
            for (int i=0; i<curNumberOfParameters-1; i++) {
                int argPosition = curNumberOfParameters-i-2;
                passedArguments[argPosition] = stack.pop();
            }
            // Popped before validation so the stack is already clear of this call's entries when
            // an error is thrown.
            Object calloutNameObj = stack.pop();
            // look at the rest of the stack elements, find the next string 
            // element that names a callout, and use its argument count as the 
            // current number of parameters.
            Enumeration<Object> remainStackElem = stack.elements();
            List<Object> remainStackElemList = new ArrayList<Object>();
            if (remainStackElem != null) {
                while (remainStackElem.hasMoreElements()) {
                    remainStackElemList.add(remainStackElem.nextElement());
                }
                Collections.reverse(remainStackElemList);
                for (Object nextElem: remainStackElemList) {
                    if (nextElem instanceof String) {
                        // lets attempt to get the callout by that name
                        String calloutName = (String)nextElem;
                        // Strings that are not callout names give null here; newInstance on null
                        // then throws, and the catch below moves on to the next element.
                        Class<IAffiniumExternalCallout> calloutImplClass = calloutMap.get(calloutName);
                        try {
                            IAffiniumExternalCallout calloutImpl = 
                                getCalloutInstance(calloutImplClass);
                            if (calloutImpl != null) {
                                // this was an actual callout 
                                int nextNumberOfArgs = calloutImpl.getNumberOfArguments();
                                // The extra one covers the stack entry that holds the callout
                                // name.
                                super.setCurNumberOfParameters(nextNumberOfArgs + 1); // dont forget 1 for the stack element used for the name
                                break;
                            } 
                        } catch (Exception e) {
                            // the stack element don't map to a callout just keep looking
                        }
                    }
                }
            }
            // now that we've popped all the arguments off the stack, validate 
            // the callout name and continue processing.
            if (!(calloutNameObj instanceof String)) {
                // The name is parameter 1 of the function, which is the position reported in the
                // error.
                Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, 
                        new Serializable[]{1, "ExternalCallout", "String"});

                throw new EvaluationException(t);
            }
            String calloutName = (String)calloutNameObj;      
            // A name that is not registered, for example one whose class failed to load, fails the
            // evaluation here.
            Class<IAffiniumExternalCallout> calloutImplClass = calloutMap.get(calloutName);
            if (calloutImplClass == null) {
                Throwable t = new ExprEvalException(InteractErrorCode.EXTERNAL_CALLOUT_MAP_ERROR, 
                    new Serializable[]{calloutName});
                throw new EvaluationException(t);
            }
            
            // try to create the instance
            IAffiniumExternalCallout calloutImpl = null;
            try {
                // Any exception from instantiation is reported as a plugin instantiation error
                // naming the class and callout.
                calloutImpl = getCalloutInstance(calloutImplClass);
            } catch (Exception e) {
               Throwable t = new ExprEvalException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, 
                       new Serializable[]{calloutImplClass.getName(), calloutName});
               throw new EvaluationException(t);
            }
            
            // check the number of arguments
            if (calloutImpl.getNumberOfArguments() != passedArguments.length) {
                // The declared count excludes the name. Example: a callout declaring 2 arguments
                // called with a name and 3 values has passedArguments of length 3 and fails here.
                Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, 
                    new Serializable[]{calloutName});
                throw new EvaluationException(t);
            }
            
            // Null when the name has no stored parameters; it is passed on unchanged.
            Map<String,String> configurationData = calloutConfig.get(calloutName);
            // One result object collects the values for all audience IDs.
            ExprResult exprResult = new ExprResult();
            List<IAudienceID> audienceIds = evalContext.getAudienceIds();
            for (IAudienceID audienceId : audienceIds) {
                // figure out the arguments for this ID
                Object[] arguments = new Object[passedArguments.length];
                for (int i=0; i< passedArguments.length; i++) {
                    // Arguments are resolved per ID, because an ExprResult argument can hold
                    // different values for each ID.
                    arguments[i] = getArgumentForId(audienceId, passedArguments[i]);
                }
                try {
                    // An AudienceId is passed as is; any other ID is cast to AudienceIdV2 and
                    // converted by AudienceIdV2.create, so an ID of a third type throws
                    // ClassCastException.
                    List<String> result = calloutImpl.getValue(audienceId instanceof AudienceId ? 
                            (AudienceId)audienceId : AudienceIdV2.create((AudienceIdV2)audienceId) , configurationData, arguments);
                    // Each returned string is added for this ID; an empty list adds nothing.
                    for (String resultStr : result) {
                        exprResult.addResult(audienceId, resultStr);
                    }
                } catch (CalloutException e) {
                    // The first failing ID aborts the whole evaluation, so results gathered for
                    // earlier IDs are discarded and nothing is pushed.
                    Throwable t = new ExprEvalException(InteractErrorCode.EXTERNAL_CALLOUT_METHOD_ERROR,
                            new Serializable[] {"getValue", calloutName}, e);
                    throw new EvaluationException(t);
                }
            }
            // The single result takes the place of the name and arguments popped above.
            stack.push(exprResult);
        }
        
        /**
         * Get argument either as a list of values or a single value.
         */
        private Object getArgumentForId(IAudienceID audienceId, Object passedArgument) {
            // ExprResult arguments give this ID's values: several become a converted list, one
            // becomes a converted scalar, and none leaves null. Example: values [d1, d2] become a
            // two-element list, [5.0] becomes 5.0, and [] gives null.
            Object retVal = null;
            if (passedArgument instanceof ExprResult) {
                ExprResult exprResultArg = (ExprResult)passedArgument;
                // get the list of values for that id and send it across
                List<Object> valuesForId = exprResultArg.getResult(audienceId);
                if (valuesForId.size() > 1) {
                    // its a list of values, just send them all
                    retVal = getListArgumentForCallout(valuesForId);
                } else if (valuesForId.size() == 1) {
                    retVal = getArgumentForCallout(valuesForId.get(0));
                }
            } else if (passedArgument instanceof List<?>) {
                //noinspection unchecked
                retVal = getListArgumentForCallout((List<Object>) passedArgument);
            } else {
                // Any other argument is passed as a single converted value.
                retVal = getArgumentForCallout(passedArgument);
            }
            return retVal;
        }

        /**
         * Converts each element in order into a new LinkedList, leaving the input list unchanged.
         */
        private List<Object> getListArgumentForCallout(List<Object> passedArguments) {
            List<Object> retVal = new LinkedList<Object>();
            for (Object passedArgument : passedArguments) {
                retVal.add(getArgumentForCallout(passedArgument));
            }
            return retVal;
        }
        
        /**
         * A CampaignDate is unwrapped through getDate; every other value, including null, passes
         * through unchanged.
         */
        private Object getArgumentForCallout(Object passedArgument) {
            Object retVal = passedArgument;
            if (passedArgument instanceof CampaignDate) {
                retVal = ((CampaignDate)passedArgument).getDate();
            }
            return retVal;
        }
    }

    /**
     * Needs an accessible no-argument constructor and returns a new object on every call; a null
     * class throws NullPointerException.
     */
    private static IAffiniumExternalCallout getCalloutInstance(Class<IAffiniumExternalCallout> calloutClass) throws InstantiationException, IllegalAccessException {
        return calloutClass.newInstance();
    }
}
