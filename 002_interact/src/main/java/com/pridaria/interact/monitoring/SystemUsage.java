/*
 * Samples JVM heap, process CPU time and cumulative transaction and error counters, and turns them
 * into per-interval Usage snapshots. A single instance built by initialize keeps a Baseline of the
 * previous sample. Each getUsage call reads the current totals, reports their difference from that
 * Baseline, then replaces it. getInstance returns null until initialize has run. initialize
 * discards one sample so that later snapshots cover only time since startup, and createTermination
 * yields a fixed snapshot with no measurements.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.api.ServiceAPIMonitorObject;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class representing system usage and memory status of the
 *  Interact runtime server
 */

public class SystemUsage
{
    /**
     * Selects which MXBean getter getUsage calls for process CPU time.
     */
    private enum JvmProvider
    {
        HotSpot,
        J9VM
    }
    
    /** Flag set to true when object is initialized */
    private static volatile boolean _initialized = false;
    private static SystemUsage _instance = null;
    private final JvmProvider jvm;
    
    /**
     * Totals from the last sample. It is replaced on every getUsage call, so each snapshot covers
     * only the interval since the previous call.
     */
    private Baseline previousBaseline;
    
    /** Initialize object */
    public static synchronized void initialize() throws Exception
    {
        // The method is synchronized, so concurrent callers create at most one instance.
        if (!_initialized)
        {
            _initialized = true;
            _instance = new SystemUsage();
            // Primes the Baseline with current totals. The result is dropped so that the first
            // published snapshot does not count everything accumulated before startup.
            _instance.getUsage();
        }
    }

    /** Accessor to the singleton class */
    public static SystemUsage getInstance()
    {
        return _instance;
    }

    /** ctor hidden */
    private SystemUsage() throws Exception
    {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        String jvmName = runtimeBean.getVmName();
        // A VM name containing OpenJDK is handled like HotSpot. A name matching neither check
        // makes construction fail.
        if (jvmName.indexOf("HotSpot") >= 0 || jvmName.indexOf("OpenJDK") >= 0)
            jvm = JvmProvider.HotSpot;
        else if (jvmName.indexOf("J9") >= 0)
            jvm = JvmProvider.J9VM;
        else
            throw new Exception("Unsupported JVM " + jvmName);
        
        previousBaseline = new Baseline();
    }
    
    /**
     * The no-argument form records only the current time and leaves every counter at zero.
     */
    private static class Baseline
    {
        long systemTime;
        long processTime;
        int txnCount;
        long txnTime;
        int errorCount;
        
        public Baseline()
        {
            systemTime = System.nanoTime();
        }
        
        public Baseline(long systemTime, long processTime, int txnCount, long txnTime, int errorCount)
        {
            this.systemTime = systemTime;
            this.processTime = processTime;
            this.txnCount = txnCount;
            this.txnTime = txnTime;
            this.errorCount = errorCount;
        }
    }

    /**
     * Immutable snapshot. Its constructor is private, so instances come only from getUsage and
     * createTermination.
     */
    public class Usage implements IUsage
    {
        private final long createTime;
        private final String status;

        private final float processCPU;
        private final long maxHeap;
        private final long usedHeap;
        private final int transactionCount;
        private final float averageTransactionTime;
        private final int errorCount;
        
        private Usage(String status, float processCPU, long usedHeap, long maxHeap, int transactionCount, float averageTransactionTime, int errorCount)
        {
            this.createTime = System.currentTimeMillis();
            this.status = status;

            this.processCPU = processCPU;
            this.maxHeap = maxHeap;
            this.usedHeap = usedHeap;
            this.transactionCount = transactionCount;
            this.averageTransactionTime = averageTransactionTime;
            this.errorCount = errorCount;
        }
        
        @Override
        public long getCreateTime()
        {
            return createTime;
        }
        
        @Override
        public String getStatus()
        {
            return status;
        }
        
        @Override
        public float getCpuUsage()
        {
            return processCPU;
        }
        
        @Override
        public long getMaxHeap()
        {
            return maxHeap;
        }
        
        @Override
        public long getUsedHeap()
        {
            return usedHeap;
        }
        
        @Override
        public float getMemoryUsage()
        {
            // Fraction of the maximum heap in use; for example, 512 MB used of 2048 MB gives 0.25.
            // For the termination snapshot both values are zero, and the float division gives NaN.
            return ((float)usedHeap) / ((float)maxHeap);
        }
            
        @Override
        public int getTransactionCount()
        {
            return transactionCount;
        }
        
        @Override
        public float getAverageTransactionTime()
        {
            return averageTransactionTime;
        }
        
        @Override
        public int getErrorCount()
        {
            return errorCount;
        }
    }
    
    public Usage createTermination() throws Exception
    {
        // Reports that the server is stopping: status terminate, with every measurement zero.
        return new Usage("terminate", 0, 0, 0, 0, 0, 0);
    }
    public Usage getUsage() throws Exception
    {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage memoryUsage = memoryBean.getHeapMemoryUsage();
        
        OperatingSystemMXBean mxbean = ManagementFactory.getOperatingSystemMXBean();
        
        Class klazz = mxbean.getClass();
        Method[] methods = klazz.getMethods();
        
        Method cpuMet = null;
        // Scans the public no-argument getters of the runtime's MXBean class for the CPU-time
        // method named for the detected VM.
        for (Method met : methods)
        {
            // To allow the methods to be accessible via reflections we must call setAccessible(true)
            if (met.getName().startsWith("get")
                    && Modifier.isPublic(met.getModifiers())
                    && met.getParameterTypes().length == 0)
            {
                met.setAccessible(true);
                if ((jvm == JvmProvider.HotSpot && met.getName().equals("getProcessCpuTime"))
                        || (jvm == JvmProvider.J9VM && met.getName().equals("getProcessCpuTimeByNS")))
                    cpuMet = met;
            }
        }
        
        long totalSystemTime = System.nanoTime();
        long totalProcessTime = ((Number)cpuMet.invoke(mxbean)).longValue();
        
        int totalTxnCount = ServiceAPIMonitorObject.getInstance().getExecuteBatchCount();
        long totalTxnTime = ServiceAPIMonitorObject.getInstance().getExecuteBatchTotalTime();
        int totalErrorCount = InteractExceptionMonitorObject.getInstance().getErrorCount();
        
        // Deltas against the previous Baseline; elapsed time comes from System.nanoTime.
        float elapsedTime = totalSystemTime - previousBaseline.systemTime;
        float wallTime = totalProcessTime - previousBaseline.processTime;
        int txnCount = totalTxnCount - previousBaseline.txnCount;
        // Average time per transaction in this interval. For example, 50 transactions whose total
        // time rose by 2000 give 40. Zero transactions give 0 instead of dividing by zero.
        float txnTime = txnCount == 0 ? 0 : (totalTxnTime - previousBaseline.txnTime) / (float)txnCount;
        int errorCount = totalErrorCount - previousBaseline.errorCount;

        // CPU share per processor. For example, 5e9 of process CPU time over 1e10 of elapsed time
        // on 4 processors gives 0.125.
        float cpuUsage = wallTime/elapsedTime/mxbean.getAvailableProcessors();
        
        // Stored only after all deltas are computed, so the next call measures from this sample.
        previousBaseline = new Baseline(totalSystemTime, totalProcessTime, totalTxnCount, totalTxnTime, totalErrorCount);
        
        Usage usage = new Usage("alive", cpuUsage, memoryUsage.getUsed(), memoryUsage.getMax(), txnCount, txnTime, errorCount);
        return usage;
    }
}
