/*
 * Collects named runtime metrics and exposes them over JMX as a dynamic MBean. logMetrics and its
 * two wrappers record each value into two maps of MonitoringStatElement: elementMap holds
 * cumulative figures, which getAttribute, getMBeanInfo and dumpStats read, and deltaElementMap
 * holds per-interval figures, which StatsDumper swaps out and appends as CSV rows. Values are
 * recorded only while the bean is enabled; the constructor, enable, disable and the
 * eagerRegister/enableAll path switch this. initialize keeps one instance per subclass in a static
 * map and registers it with MonitoringService once that service is initialized, and unregisterAll
 * undoes both.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.DateUtil;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * This class is the base MBean class for detailed run time performance metrics.
 * It uses JMX primitive data types such as Float/Integer, to accommodate JMX
 * tools like jconsole.
 * The intended usage of this class is to log some custom metrics, ideally using
 * logMetrics(String, MonitoringStatElementType, long...). If you have only one
 * metrics, you can use logCounterAndExecTime(String, long).
 * <p/>
 * Subclass may also track certain attributes themselves. If this is the case,
 * you should use registerAttribute method to register these attributes.
 * <p>
 * All mbeans derived from this class can be enabled through eagerRegister, if
 * the system property "com.pridaria.interact.enableDetailStats"
 * is specified. It should be a list of fully qualified MBean class. Use "all"
 * (w/o quotation marks) to enable all.
 */
public abstract class BasePerformanceStatsBean extends AbstractMonitorObject implements DynamicMBean {

    private static InteractLogger _logger = InteractLogger.getLogger(BasePerformanceStatsBean.class);

    /**
     * Joins a metric name and an element name into an attribute name, such as "query|count".
     * getAttribute splits at the first "|", so a metric name that itself contains "|" cannot be
     * read back.
     */
    public static final String SPLITTER = "|";
    private static InteractLogger logger = InteractLogger.getLogger(BasePerformanceStatsBean.class);
    /**
     * Holds one bean per concrete subclass. initialize fills it and unregisterAll empties it.
     */
    private static final ConcurrentHashMap<Class<? extends BasePerformanceStatsBean>, BasePerformanceStatsBean> beanList= new ConcurrentHashMap<Class<? extends BasePerformanceStatsBean>, BasePerformanceStatsBean>();
    /**
     * Only the constructor reads this flag, so setting it affects beans constructed afterwards,
     * not beans that already exist.
     */
    private static boolean enableAll = false;
    
    /**
     * Enables the MBeans listed in the system property
     * "com.pridaria.interact.enableDetailStats", or all of them for "all".
     */
    public static void eagerRegister() {
        String mbeanNameStr = System.getProperty("com.pridaria.interact.enableDetailStats");
        // An absent or empty property returns at once and leaves enableAll as it was.
        if (mbeanNameStr == null || mbeanNameStr.length() == 0) {
            return;
        }
        
        if (mbeanNameStr.equalsIgnoreCase("all")) {
            enableAll = true;
            return;
        }
        enableAll = false;
        
        // Entries are comma-separated, trimmed, and skipped when empty. For example, " a.B , ,c.D"
        // yields the entries "a.B" and "c.D".
        String[] mbeanNames = mbeanNameStr.split(",");
        for (int idx = 0; idx < mbeanNames.length; ++idx) {
            String mbean = mbeanNames[idx].trim();
            if (mbean.length() == 0) {
                continue;
            }
            try {
                // Class.forName throws instead of returning null when a class is missing; the
                // catch below logs it and the loop moves on to the next entry.
                Class mbeanClass = Class.forName(mbean);
                if (mbeanClass == null) {
                    continue;
                }
                boolean isSupportedMBean = false;
                Class currentClass = mbeanClass;
                // Walks the superclass chain, so a subclass at any depth below
                // BasePerformanceStatsBean is accepted. BasePerformanceStatsBean itself is not
                // accepted.
                while (currentClass.getSuperclass() != null) {
                    Class superClass = currentClass.getSuperclass();
                    if (superClass == BasePerformanceStatsBean.class) {
                        isSupportedMBean = true;
                        break;
                    }
                    currentClass = superClass;
                }
                if (!isSupportedMBean) {
                    continue;
                }
                
                // getMethod throws when there is no public getInstance. invoke(null) with no
                // arguments requires that method to be static and to take no parameters.
                Method m = mbeanClass.getMethod("getInstance");
                if (m == null) {
                    continue;
                }
                BasePerformanceStatsBean bean = (BasePerformanceStatsBean) m.invoke(null);
                bean.enable();
            } catch (Throwable t) {
                // Catching Throwable means one bad entry is logged without stopping registration
                // of the remaining ones.
                logger.error("Cannot register MBean " + mbean, t);
            }
        }
    }

    public static void unregisterAll() throws MonitoringException {

    	// Each entry is removed through the iterator right after it is unregistered. If unregister
    	// throws, the exception propagates, and that entry and every later one stay in the map.
    	for (Iterator<Map.Entry<Class<? extends BasePerformanceStatsBean>, BasePerformanceStatsBean>> iter = beanList.entrySet().iterator(); iter.hasNext();) {
    		MonitoringService.getInstance().unregister(iter.next().getValue());
    		iter.remove();
    	}
    }
    
    protected BasePerformanceStatsBean(String oName, boolean initiallyEnaled) {
        mbeanName = oName;
        
        // enableAll overrides the constructor argument. startTS is set only when the bean starts
        // enabled; otherwise a dump shows "N/A" as its start until enable is called.
        enabled = enableAll ? true : initiallyEnaled;
        if (enabled) {
            startTS = new Date();
        }
    }
    
    protected BasePerformanceStatsBean(String oName) {
        this(oName, false);
    }
    
    protected void initialize() {
        Class<? extends BasePerformanceStatsBean> clazz = this.getClass();
        // putIfAbsent makes the first instance of each class the registered one. Any later
        // instance of the same class is neither stored nor registered with MonitoringService.
        BasePerformanceStatsBean registered = beanList.putIfAbsent(clazz, this);
        if (registered != null) {
            return;
        }
        try {
            // If the service is not yet initialized, the bean stays in beanList without being
            // registered. Registration errors are logged, not thrown.
            if (MonitoringService.isInitialized()) {
                MonitoringService.getInstance().register(this);
            }
        } catch (Exception e) {
            logger.error("Error registering MBean " + clazz.getName(), e);
        }
    }
    
    public String getMBeanName() {
        return this.mbeanName;
    }
    
    public String getDescription() {
        return "";
    }
    
    /**
     * This field is not final because StatsDumper replaces it with a fresh map after each
     * snapshot.
     */
    private ConcurrentMap<String, MonitoringStatElement> deltaElementMap = new ConcurrentHashMap<String, MonitoringStatElement>();
    private ConcurrentMap<String, MonitoringStatElement> elementMap = new ConcurrentHashMap<String, MonitoringStatElement>();
    private ConcurrentMap<String, AttributeHolder> attributeMap = new ConcurrentHashMap<String, AttributeHolder>();
    
    /**
     * A get followed by putIfAbsent makes concurrent first callers for a name share one element.
     * The first caller's type wins; a later call with a different type gets the existing element.
     * A null name yields null, so that metric is skipped.
     */
    private MonitoringStatElement getStatElement(ConcurrentMap<String, MonitoringStatElement> elemMap, String name, MonitoringStatElementType type) {
        if (name == null) {
            return null;
        }
        MonitoringStatElement prevElement = elemMap.get(name);
        if (prevElement != null) {
            return prevElement;
        }
        MonitoringStatElement value = new MonitoringStatElement(type);
        prevElement = elemMap.putIfAbsent(name, value);
        if (prevElement != null) {
            return prevElement;
        }
        return value;
    }

    /**
     * A convenience method for logging a metric that contains one counter and one execution
     * time.
     * @param name
     * @param execTime
     */
    public void logCounterAndExecTime(String name, long execTime) {
        logMetrics(name, MonitoringStatElementType.CounterAndExecTime, execTime);
    }

    /**
     * A convenience method for logging a metric that contains one counter, one execution
     * time and one size.
     * @param name
     * @param execTime
     * @param size
     */
    public void logCounterExecTimeAndSize(String name, long execTime, long size) {
        logMetrics(name, MonitoringStatElementType.CounterExecTimeAndSize, execTime, size);
    }

    /**
     * The main interface method for logging a metric. The counter of this metric
     * will be increased by one each time this method is called, and all the longs
     * are averaged as recorded.
     * @param name
     * @param type
     * @param elements
     */
    public void logMetrics(String name, MonitoringStatElementType type, long... elements) {
    	// While the bean is disabled, nothing is recorded in either map.
    	if (enabled){
    	    
    	    // The same values go into both maps: elementMap accumulates since the last reset, and
    	    // deltaElementMap accumulates since the last StatsDumper snapshot.
    	    MonitoringStatElement counter = getStatElement(elementMap, name, type);
    	    if (counter != null) {
    	        counter.logStat(elements);
    	    }
    	    counter = getStatElement(deltaElementMap, name, type);
    	    if (counter != null) {
    	        counter.logStat(elements);
    	    }
    	}
    }

    private static class AttributeHolder {
        Method getter;
        Object holdingObject;
        public AttributeHolder(Method getter, Object holdingObject) {
            this.getter = getter;
            this.holdingObject = holdingObject;
        }
    }
    
    /**
     * Subclasses may register certain read-only attribute with this bean, so it
     * is exposed through JMX. The first registration of a name is kept.
     * 
     * @param name
     * @param getter
     * @param holdingObject
     */
    public void registerAttribute(String name, Method getter, Object holdingObject) {
        // A second registration under an existing name is ignored, so the first getter stays in
        // use.
        attributeMap.putIfAbsent(name, new AttributeHolder(getter, holdingObject));

    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {

        // The name "objectID" matches in any case and is checked before registered attributes, so
        // a registered attribute cannot shadow it.
        if (attribute.equalsIgnoreCase("objectID")) {
            return String.valueOf(System.identityHashCode(this));
        }

        // Check if there's a registered getter first
        AttributeHolder attrHolder = attributeMap.get(attribute);
        if (attrHolder != null) {
            try {
                // The getter is called with no arguments on holdingObject. Any failure, including
                // an exception thrown by the getter itself, is reported as
                // AttributeNotFoundException.
                return attrHolder.getter.invoke(attrHolder.holdingObject);
            } catch (Exception e) {
                throw new AttributeNotFoundException("Cannot invoke " + attrHolder.getter.getDeclaringClass().getName() + "." + attrHolder.getter.getName());
            }
        }

        // Statistical attributes have the form "name|element". A missing splitter or an unknown
        // metric name returns null rather than throwing.
        int pos = attribute.indexOf(BasePerformanceStatsBean.SPLITTER);
        if (pos < 0) {
            return null;
        }
        String statName = attribute.substring(0, pos);
        MonitoringStatElement element = elementMap.get(statName);
        
        if (element == null) {
            return null;
        }
        
        // For example, "query|count" gives pos 5, statName "query" and elementName "count", which
        // returns the count. Any other suffix is passed to getAverage by name.
        String elementName = attribute.substring(pos + 1);
        if (elementName.equals("count")) {
            return element.getCount();
        }
        return element.getAverage(elementName);
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        // Cannot write so do nothing.
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList lst = new AttributeList();
        // A disabled bean returns an empty list whatever was requested, while getAttribute still
        // answers single lookups.
        if (!enabled) {
            return lst;
        }
        
        for (String attr : attributes) {
            try {
                lst.add(new Attribute(attr, getAttribute(attr)));
            } catch (AttributeNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        return lst;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        // Cannot write so return null
        return null;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        Object retObj = null;
        // Operations are matched by exact name. An unknown name does nothing and returns null.
        // Only dumpStatsToFile returns a value, which is its status message.
        if ( actionName.equals("reset") ){
            reset();
        } else if ( actionName.equals("enable") ){
            enable();
        } else if ( actionName.equals("disable") ){
            disable();
        } else if ( actionName.equals("dumpStatsToFile") ){
            retObj = dumpStats(params != null && params.length > 0 ? params[0] : null);
        }
        return retObj;
    }

    private String dumpStats(Object param) throws MBeanException {
        File dest = null;
        String msg = "";
        // The destination must be an absolute path to a writable file, or to a missing file whose
        // parent directory is writable. Any other String leaves dest null and records the reason
        // in msg. A non-String or null parameter goes to stdout without a reason.
        if (param instanceof String) {
            String destPath= (String) param;
            File tmpDest = new File((String) param);
            if (!tmpDest.isAbsolute()) {
                msg = destPath + " is not absolute path, which is required";
            } else if (tmpDest.isDirectory()) {
                msg = destPath + " is path to a directory, while a path to a file is required";
            } else if (tmpDest.exists() && !tmpDest.canWrite()) {
                msg = destPath + " already exists, but there is no privilege to overwrite it";
            } else if (!tmpDest.exists() && tmpDest.getParentFile() == null) {
                msg = destPath + " does not exist, and it is invalid";
            } else if (!tmpDest.exists() && !tmpDest.getParentFile().canWrite()) {
                msg = destPath + " does not exist, and there is no privilege to create a new file in this directory";
            } else {
                dest = tmpDest;
            }
        } 
        
        BufferedWriter writer = null;
        
        try {
            if (dest == null) {
                msg += "\nOutput to System.out";
                writer = new BufferedWriter(new OutputStreamWriter(System.out));
            } else {
                msg = "Output to " + param;
                writer = new BufferedWriter(new FileWriter(dest));
            }
            // A null endTS means the bean has not been disabled since it was last enabled or
            // reset, so the current time closes the range.
            writer.write("Statistics from " + (startTS == null ? "N/A" : startTS.toString()) +
                    " to " + (endTS == null ? new Date().toString() : endTS.toString()) +
                    "\n");
            // Dumps the cumulative figures, not the interval figures. For each metric it writes a
            // "name|count: n" line, then one "name|element: average" line for each element name,
            // in the order the element type gives them.
            for ( Map.Entry<String, MonitoringStatElement> e:elementMap.entrySet() ){
                String pbName = e.getKey();
                MonitoringStatElement element = e.getValue();
                writer.write( pbName + SPLITTER + "count" );
                writer.write(": ");
                writer.write(String.valueOf(element.getCount()));
                writer.write("\n");
                String[] elementNames = element.getElementType().getElementNames();
                for (int idx = 0; idx< elementNames.length; ++idx) {
                    String elementName = elementNames[idx];
                    writer.write(pbName + SPLITTER + elementName);
                    writer.write(": ");
                    writer.write(Float.toString(element.getAverage(idx)));
                    writer.write("\n");
                }
            }
        } catch (IOException e) {
            _logger.warn(e);
        } finally {
            // The writer is flushed even after a write failure, so the partial output still
            // appears.
            if (writer != null) {
                try {
                    writer.flush();
                    // System.out is only flushed, never closed.
                    if (dest != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    _logger.warn("Error flushing/closing dump destination", e);
                }
            }
        }
        // The message is both logged and returned to the JMX caller.
        _logger.info(msg);
        return msg;
    }

    private Date startTS, endTS;
    /**
     * Declared volatile so that logging threads see enable and disable changes without extra
     * locking.
     */
    private volatile boolean enabled;
    private final String mbeanName;

    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Enabling opens a new reporting window but keeps any figures already collected.
     */
    public void enable() {
        enabled = true;
        startTS = new Date();
        endTS = null;
    }
    
    /**
     * Collected figures are kept after disabling. endTS marks where the dump's time range ends.
     */
    public void disable() {
        enabled = false;
        endTS = new Date();
    }

    @Override
    public void reset() {
        // Reset start/end time
        endTS = null;
        
        
        // Reset all counter/average
        for (Map.Entry<String, MonitoringStatElement> e:elementMap.entrySet()){
            // Each element is replaced by a new one of the same type, so metric names and types
            // survive while their counts return to zero. deltaElementMap and registered attributes
            // are not touched.
            String pbName = e.getKey();
            elementMap.put(pbName, new MonitoringStatElement(e.getValue().getElementType()));
        }
        // Reset date
        startTS = new Date();
    }
    

    @Override
    public MBeanInfo getMBeanInfo() {
        // Ordering by name sorts the attributes for JMX tools and drops duplicate names.
        // Registered attributes are added first, so a statistical attribute with the same name as
        // a registered one is dropped.
        Set<MBeanAttributeInfo> attrInfo = new TreeSet<MBeanAttributeInfo>(new Comparator<MBeanAttributeInfo>() {
			@Override
			public int compare(MBeanAttributeInfo bai1, MBeanAttributeInfo bai2) {
				return bai1.getName().compareTo(bai2.getName());
			}
		});
        // These are attributes registered by subclass: They are read-only, immutable
        for (Map.Entry<String, AttributeHolder> attrHolder : attributeMap.entrySet()) {
            // Registered attributes are declared readable, not writable and not "is"-style, and
            // take their type from the getter's return type.
            MBeanAttributeInfo mbeanAttr =
                new MBeanAttributeInfo(attrHolder.getKey(), attrHolder.getValue().getter.getReturnType().getName(),
                    "", true, false, false);
            attrInfo.add(mbeanAttr);
        }
        
        for (Map.Entry<String, MonitoringStatElement> e:elementMap.entrySet()) {
            // Ignore empty elements
            if (e.getValue().getCount() == 0) {
                continue;
            }
            
            String pbName = e.getKey();
            
            attrInfo.add(new MBeanAttributeInfo(pbName + SPLITTER + "count",
                    "java.lang.Integer", "", true, false, false));
            String[] elementNames = e.getValue().getElementType().getElementNames();
            for (String elementName : elementNames) {
                attrInfo.add(new MBeanAttributeInfo(pbName + SPLITTER + elementName,
                    "java.lang.Float", "", true, false, false));    
            }
        }
        
        List<MBeanOperationInfo> methods = new ArrayList<MBeanOperationInfo>();
        // The advertised operations follow the current state: reset and disable while enabled,
        // enable while disabled. invoke itself accepts every operation name regardless of state.
        if (enabled) {
            methods.add(new MBeanOperationInfo("reset", "", null, "void", MBeanOperationInfo.ACTION));
            methods.add(new MBeanOperationInfo("disable", "", null, "void", MBeanOperationInfo.ACTION));
        } else {
            methods.add(new MBeanOperationInfo("enable", "", null, "void", MBeanOperationInfo.ACTION));
        }    
        methods.add(new MBeanOperationInfo("dumpStatsToFile", "",  
            new MBeanParameterInfo[] { new MBeanParameterInfo("filename", 
                "java.lang.String", "The absolute destination of the statistics dump - null/empty is the stdout")}, 
                "java.lang.String", MBeanOperationInfo.ACTION));
        
        // Constructors and notifications are passed as null, so the MBean declares neither.
        return new MBeanInfo(this.getClass().getName(), getDescription(), attrInfo.toArray(new MBeanAttributeInfo[0]), null, methods.toArray(new MBeanOperationInfo[0]), null);
    }

    /**
     * A background thread that appends one CSV row of interval statistics to logFile roughly every
     * 60 seconds.
     */
    private class StatsDumper extends Thread {

        private final String logFile;
        
        public StatsDumper(final String logFile) {
            this.logFile = logFile;
        }
        
        @Override
        public void run() {
            // Remembers the metric names used in the last header. It starts empty, so the first
            // row that has data gets a header.
            Set<String> attrNames = Collections.emptySet();
            // Wait for 1 minute
            do {
                try {
                    sleep(60000 );
                } catch (InterruptedException ex) {
                    logger.error("Intrrupted, aborting", ex);
                    break ;
                }
                
                // Check if it's enabled or no stats at all: Nothing to do.
                if (!enabled || deltaElementMap.size() == 0) {
                    // When the bean is disabled, the delta map is neither swapped nor written, so
                    // figures from before disabling are carried into the first row written after
                    // it is enabled again.
                    continue;
                }
                
                // Take a snapshot and start a new map
                Map<String, MonitoringStatElement> deltaMap = new TreeMap<String, MonitoringStatElement>(deltaElementMap);

                // Values logged after this swap go into the new map and appear in the next
                // interval's row.
                deltaElementMap = new ConcurrentHashMap<String, MonitoringStatElement>();
                
                Writer writer = null;

                try {
                    writer = new BufferedWriter(new FileWriter(logFile, true));

                    // Write header if necessary.
                    if (!MiscellaneousUtils.areEqual(deltaMap.keySet(), attrNames)) {
                        // Write header and update attrNames
                        attrNames = deltaMap.keySet();
                        writer.write("Timestamp,");
                        for (Map.Entry<String, MonitoringStatElement> e : deltaMap.entrySet()) {
                            String attr = e.getKey();
                            writer.write(attr + SPLITTER
                                + "count" + ",");
                            MonitoringStatElement element = e.getValue();
                            String[] elementNames = element.getElementType().getElementNames();
                            for (int idx = 0; idx < elementNames.length; ++idx) {
                                String elementName = elementNames[idx];
                                writer.write(attr + SPLITTER + elementName + ",");
                            }
                        }
                        writer.write("\n");
                    }

                    // Finally write stats
                    if (deltaMap != null) {
                        // Each row is a timestamp followed by the count and the averages for every
                        // metric, matching the header columns.
                        writer.write(DateUtil.getFormattedCurrentTimstamp() + ",");
                    }
                    for (Map.Entry<String, MonitoringStatElement> e : deltaMap.entrySet()) {
                        MonitoringStatElement element = e.getValue();
                        writer.write(String.valueOf(element.getCount()) + ",");
                        String[] elementNames = element.getElementType().getElementNames();
                        for (int idx = 0; idx < elementNames.length; ++idx) {
                            writer.write(Float.toString(element.getAverage(idx))+",");
                        }
                    }
                    writer.write("\n");
                    writer.flush();
                } catch (IOException ioe) {
                    logger.error("Error dumping stats", ioe);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            logger.error("Error closing log file " + logFile + ", aborting", e);
                            // Failing to close the file ends the thread, as an interrupted sleep
                            // does above.
                            break ;
                        }
                    }
                }
            } while (true);
        }
    }
}
