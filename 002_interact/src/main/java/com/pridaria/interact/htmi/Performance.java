/*
 * Collects per-thread timing markers for request handling and logs a detailed entry when a
 * request, or one of four tracked APIs, runs past a configured threshold. Callers bracket work
 * with begin(marker) and end(marker) and call record(marker) in between. Each call stamps the
 * calling thread's own list from a ThreadLocal, so threads share only static settings, the
 * marker-name map and the atomic incident counters. end() formats incidents, attached data, a
 * marker timings table and optionally a process listing into one entry. Misuse, such as record()
 * without begin() or stamp overflow, is counted and logged instead of thrown.
 */
package com.pridaria.interact.htmi;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Description:	 High-Performance Thread Monitoring Instrumentation (HTMI).  Lightweight means of measuring
 *               execution times of individual threads throughout system, either at the nanosecond or
 *               millisecond level, depending on desired granularity and accuracy.
 *               
 *               All of the begin()/record()/end() statements identify their 
 *               marker with an integer identifier.
 */
public class Performance
{
    // About System.nanoTime()
    //
    // This method can only be used to measure elapsed time and is not related to any other notion of system or wall-clock time.
    //
    // @return The current value of the system timer, in nanoseconds.

    private static final long nanosPerSec = 1000000000L; // One billion nanosecond in a second
    /**
     * Used to turn nanosecond stamps into milliseconds and back; the default 1500 ms request limit
     * becomes 1,500,000,000 ns.
     */
    private static final long nanosPerMilli = 1000000L; // One million nanoseconds in a millisecond
    /**
     * Divisor for the microsecond columns of the timings table; a stamp 2,500,000 ns after the
     * first one prints as 2,500.
     */
    private static final long nanosPerMicro = 1000L; // One thousand nanoseconds in a microsecond

    // Initial string buffer capacity for a single HTMI log entry
    private static final int defaultLogEntryStringBufferSize = 16 * 1024; // 16K

    // Initial number of buckets in the attached data and diagnostic maps
    public static final int INITIAL_ATTACHDATA_MAP_SIZE = 22;
    /**
     * This size and the one above are public static final ints, so the reflection pass in
     * populateMarkerNameHashmap also registers them as marker names for IDs 22 and 6.
     */
    public static final int INITIAL_DIAGNOSTIC_MAP_SIZE = 6;

    // Enable or disable the thread performance monitoring on all or some Interact instances
    private static boolean bPerformanceMonitoringEnabled = Boolean.getBoolean( "Interact.HTMI.Enabled" );

    // Maximum duration before any time is logged for this thread
    private static long maxRequestDurationInNanos = ( Long.getLong( "Interact.HTMI.MaxRequestDurationInMs",
            1500 ) * nanosPerMilli );

    // Enable or disable tracking of the individual API durations
    private static boolean bRecordIndividualAPIs = Boolean.getBoolean( "Interact.HTMI.RecordIndividualAPIs" );

    // Maximum individual API durations
    private static long maxStartSessionDurationInNanos = ( Long.getLong( "Interact.HTMI.MaxStartSessionDurationInMs",
            300 ) * nanosPerMilli );
    /**
     * Each per-API limit is read in milliseconds and stored in nanoseconds. With the default 750,
     * a getOffers call of 750,000,000 ns or more counts as exceeded, because
     * isAnyIndividualAPIDurationExceeded tests with >=.
     */
    private static long maxGetOffersDurationInNanos = ( Long.getLong( "Interact.HTMI.MaxGetOffersDurationInMs", 750 ) * nanosPerMilli );
    private static long maxPostEventDurationInNanos = ( Long.getLong( "Interact.HTMI.MaxPostEventDurationInMs", 750 ) * nanosPerMilli );
    private static long maxGetProfileDurationInNanos = ( Long.getLong( "Interact.HTMI.MaxGetProfileDurationInMs", 300 ) * nanosPerMilli );

    // Enabler or disable tracking of garbage collections during each request
    private static boolean bRecordGarbageCollections = Boolean.getBoolean( "Interact.HTMI.RecordGarbageCollections" );
    /**
     * Comma-separated class names of every garbage collector bean.
     * initializeGarbageCollectionRecording fills it, and it is shown only in the configuration
     * summary.
     */
    private static String gcManagementBeanTypesAvailable = "";
    /**
     * Class name of the single bean whose counts are sampled. It stays "None" when the JVM reports
     * no collector beans.
     */
    private static String gcManagementBeanTypeInUse = "None";

    // Garbage collector interrogation bean for Java & IBM JVM

    private static GarbageCollectorMXBean javaGCBean = null;

    private static Object ibmGCBean = null; // IBM JVM's class is com.ibm.lang.management.internal.GarbageCollectorMXBean

    // Maximum number of timestamps recorded per thread
    public static int MAX_TIMESTAMPS_PER_THREAD = Integer.getInteger( "Interact.HTMI.MaxTimeStampsPerThread", 300 );

    // Log output settings
    private static long logErrorsEveryNthTime = Long.getLong( "Interact.HTMI.LogErrorsEveryNthTime", 1000 );
    /**
     * Read once here. The static block passes it to setUseMillisecondTimers, so the timestamp list
     * class sees the same setting.
     */
    private static boolean bUseMillisecondTimers = Boolean.getBoolean( "Interact.HTMI.UseMillisecondTimers" );
    /**
     * Debug mode also turns on the three flags below. It also makes recordEx skip its error-flag
     * and begun checks and record every marker.
     */
    private static boolean bDebugMode = Boolean.getBoolean( "Interact.HTMI.Debug" );
    private static boolean bForceLoggingOfAllRequests = bDebugMode
            | Boolean.getBoolean( "Interact.HTMI.ForceLoggingOfAllRequests" );
    private static boolean bRecordThreadIdsAndNames = bDebugMode | Boolean.getBoolean( "Interact.HTMI.RecordThreadIdsAndNames" );
    private static boolean bRecordBackgroundProcesses = bDebugMode
            | Boolean.getBoolean( "Interact.HTMI.RecordBackgroundProcesses" );

    // Enable/disable aggressive fault-tolerance and recovery techniques which will attempt to construct meaningful
    // performance data even in the presence of system incidents and errors even at the expense of performance and
    // accuracy.
    private static boolean bTolerateMultipleSubsystemsPerThread = Boolean.getBoolean( "Interact.HTMI.AllowMultipleSubsystemsPerThread" );

    // Operating system-specific command lines to execute when appending the background process listing
    private static String windowsProcessListingCmd[] = { System.getenv( "windir" ) + "\\system32\\tasklist.exe", "/fo", "table" };
    /**
     * When linuxProcessListingOverride is set, the static block replaces this array with that
     * value split on single spaces. Each element is passed to the process as a separate argument,
     * so no shell parses it.
     */
    private static String linuxProcessListingCmd[] = { "ps", "-eo",
            "fname,user,stat,pcpu,size,vsize,thcount,start_time,etime,wchan,f,cmd", "--sort=fname,pcpu", "--forest", "--cols", "4000" };

    // Overrides for normally hardcoded process listing commands
    private static String windowsProcessListingOverride = System.getProperty( "Interact.HTMI.WindowsProcessArgs", null );
    private static String linuxProcessListingOverride = System.getProperty( "Interact.HTMI.LinuxProcessArgs", null );

    // Indicates if the system is running windows or not
    private static boolean bOperatingSystemIsWindows = System.getProperty( "os.name" ).contains( "Windows" );

    // Counter for total maximum or exceeded occurrences
    private static AtomicLong atomicNumberOfTimesMaximumRequestDurationExceeded = new AtomicLong( 0 );

    // Count of exceptions caught in the public entry points
    private static AtomicLong atomicBeginExceptions = new AtomicLong( 0 );
    /**
     * Each counter is incremented in the catch block of the matching public method. That block
     * swallows the exception, so instrumentation does not pass Exceptions to its caller.
     */
    private static AtomicLong atomicRecordExceptions = new AtomicLong( 0 );
    private static AtomicLong atomicEndExceptions = new AtomicLong( 0 );
    private static AtomicLong atomicAttachExceptions = new AtomicLong( 0 );

    // Count of timestamp incidents
    private static AtomicLong atomicTimestampOverflowIncidents = new AtomicLong( 0 );
    /**
     * Incremented by lacksBegunFlag. The consecutive-begin counter below counts begin() on an
     * unfinished run, and the mismatch counter counts end() with a non-matching marker;
     * stampIndexOutOfBounds increments the overflow counter above.
     */
    private static AtomicLong atomicTimestampLackingBeginningIncidents = new AtomicLong( 0 );
    private static AtomicLong atomicConsecutiveBeginIncidents = new AtomicLong( 0 );
    private static AtomicLong atomicSubsystemBeginEndMismatchIncidents = new AtomicLong( 0 );

    // Marker names and IDs map.
    private static HashMap<Integer, String> markerIdsToNames = new HashMap();

    // Additional markers added dynamically at runtime
    private static HashMap<Integer, String> additionalRuntimeMarkers = new HashMap<Integer, String>();

    // HTMI Interact Logger
    private static InteractLogger log = InteractLogger.getLogger( Performance.class );

    // Formats for log entries
    private static String runtimeMarkersColumnHeaderFormat = "--- %8s   %60s ---\n";
    /**
     * Row format for additionalRuntimeMarkers in dumpDynamicallyInstrumentedPerformanceMarkers:
     * the ID is right-aligned in 8 columns and the name in 60.
     */
    private static String runtimeMarkersColumnFormat = "    %8d   %60s\n";

    /**
     * Three columns used by dumpJvmParameters: the raw command-line property, the value in effect,
     * then the parameter name.
     */
    private static final String logSettingsColumnHeaderFormat = "---  %17s   %16s   %s  ---\n";
    private static final String logSettingsColumnFormat = "     %17s   %16s   %s\n";

    private static final String logColumnHeaderFormat = "--- %14s   %14s   %s ---\n";
    /**
     * The comma flag groups thousands, so an offset of 1234567 microseconds prints as 1,234,567.
     */
    private static final String logColumnFormat = "    %,14d   %,14d   %s\n";
    private static final String logColumnHeader = String.format( logColumnHeaderFormat, "Offset (us)", "Duration (us)",
            "Software Location (typically right after the call listed)" );

    /**
     * Wider variant used when thread IDs and names are recorded. The location column is
     * left-justified to 100 characters, before the TID and thread name.
     */
    private static final String logColumnHeaderFormatWithTIDs = "--- %14s   %14s   %-100s   %4s  %s ---\n";
    private static final String logColumnFormatWithTIDs = "    %,14d   %,14d   %-100s   %4d  %s\n";
    private static final String logColumnHeaderWithTIDs = String.format( logColumnHeaderFormatWithTIDs, "Offset (us)",
            "Duration (us)", "Software Location (typically right after the call listed)", "TID", "Thread Name" );

    /**
     * The label column is right-aligned to 31 characters in the attached-data table.
     */
    private static final String attachedDataColumnHeaderFormat = "--- %31s   %s ---\n";
    private static final String attachedDataColumnFormat = "    %31s   %s\n";
    private static final String attachedDataColumnHeader = String.format( attachedDataColumnHeaderFormat, "Session Data Item Name",
            "Value" );

    /**
     * Thread-local timestamps list
     */

    private static final ThreadLocal<PerformanceThreadTimeStampList> timeStamps = new ThreadLocal<PerformanceThreadTimeStampList>() {
        @Override
        protected PerformanceThreadTimeStampList initialValue() {
            // Each thread gets its own list the first time it calls get().
            // bRecordThreadIdsAndNames is read at that moment, so a later change would not affect
            // threads that already hold a list.
            PerformanceThreadTimeStampList instance = new PerformanceThreadTimeStampList( bRecordThreadIdsAndNames );
            return instance;
        }
    };

    /**
     * Offset between the marker that begins an entire subsystem and the marker that ends it. An end() call only matches the original begin() call when
     * its marker equals the begin marker plus this offset.
     * <p>
     * Ex:  Performance.begin( PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN );
     * <p>
     * Performance.end( PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN + SUBSYSTEM_BEGIN_END_OFFSET );
     */
    private static final int SUBSYSTEM_BEGIN_END_OFFSET = 99;
    /**
     * These are the same suffixes that appendMarkerTimingsTable tests as string literals when it
     * decides indentation.
     */
    public static final String SUBSYSTEM_BEGIN_POSTFIX = "_SUBSYSTEM_BEGIN";
    public static final String SUBSYSTEM_END_POSTFIX = "_SUBSYSTEM_END";

    /*
     * Performance Marker Declarations
     * 
     * All public static final int members are collected by reflection into the marker name map.
     */

    // Section #1:  10000 - 10099  :  PerformanceStatFilter.doFilter()
    public static final int PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN = 10000;
    /**
     * The inner doFilter markers sit between the subsystem begin (10000) and end (10099), so the
     * whole doFilter run stays inside one range.
     */
    public static final int PerformanceStatFilter_doFilter_PrepareWrapper = PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN + 20;
    public static final int PerformanceStatFilter_doFilter_CallFilterChain = PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN + 40;
    public static final int PerformanceStatFilter_doFilter_CopyResponse = PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN + 60;
    public static final int PerformanceStatFilter_doFilter_UpdateAndLogMetrics = PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN + 90;
    /**
     * Equals 10000 + 99 = 10099. When a run's first marker is 10000, this is the only value end()
     * accepts as closing it.
     */
    public static final int PerformanceStatFilter_doFilter_SUBSYSTEM_END = PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN
            + SUBSYSTEM_BEGIN_END_OFFSET;

    // Section #2:  100 - 199  :  InteractJSService Restful Servlet Marker Ranges
    public static final int InteractJSService_doPost_Begin = 100;
    /**
     * IDs here are fixed offsets from 100 and are not in call order; addCookie is 103 while
     * executeRequest is 104.
     */
    public static final int InteractJSService_doPost_getRequestStream = InteractJSService_doPost_Begin + 1;
    public static final int InteractJSService_doPost_deserializeRequestObject = InteractJSService_doPost_Begin + 2;
    public static final int InteractJSService_doPost_executeRequest = InteractJSService_doPost_Begin + 4;
    public static final int InteractJSService_doPost_getResponseStream = InteractJSService_doPost_Begin + 5;
    public static final int InteractJSService_doPost_addCookie = InteractJSService_doPost_Begin + 3;
    public static final int InteractJSService_doPost_writeResponse = InteractJSService_doPost_Begin + 6;
    public static final int InteractJSService_doPost_flushCloseResponseStream = InteractJSService_doPost_Begin + 7;
    public static final int InteractJSService_doPost_flushResponseStream = InteractJSService_doPost_Begin + 8;
    /**
     * 199 is 99 above the begin marker 100. end() therefore treats this pair as a matching
     * subsystem, even though neither value is in beginMarkers or endMarkers.
     */
    public static final int InteractJSService_doPost_End = 199;

    // Section #3:  200 - 299  :  Rest Servlet
    public static final int RestServlet_doPost_Begin = 200;
    public static final int RestServlet_doPost_getRequestInputStream = RestServlet_doPost_Begin + 2;
    public static final int RestServlet_doPost_readInputStream = RestServlet_doPost_Begin + 4;
    public static final int RestServlet_doPost_doCloseInputStream = RestServlet_doPost_Begin + 6;
    public static final int RestServlet_doPost_getCommandsFromJSON = RestServlet_doPost_Begin + 8;
    public static final int RestServlet_doPost_createResponse = RestServlet_doPost_Begin + 10;
    public static final int RestServlet_doPost_formatResponse = RestServlet_doPost_Begin + 12;
    public static final int RestServlet_doPost_getResponseStream = RestServlet_doPost_Begin + 14;
    public static final int RestServlet_doPost_writeResponse = RestServlet_doPost_Begin + 16;
    public static final int RestServlet_doPost_flushResponse = RestServlet_doPost_Begin + 18;
    public static final int RestServlet_doPost_End = 299;

    // Section #4:  300 - 399  :  InteractServiceWorker
    public static final int InteractServiceWorker_executeBatch_Begin = 300;
    public static final int InteractServiceWorker_executeBatch_IsSystemReady = InteractServiceWorker_executeBatch_Begin + 30;
    public static final int InteractServiceWorker_executeBatch_SetThreadName = InteractServiceWorker_executeBatch_Begin + 40;
    /**
     * The value 0 collides with the placeholder put into the name map first. The reflection pass
     * then overwrites that entry, so ID 0 prints under this field's name.
     */
    public static final int InteractServiceWorker_executeBatch_SessionOpenAttempted = 0;
    public static final int InteractServiceWorker_executeBatch_logCommandNames = InteractServiceWorker_executeBatch_Begin + 47;
    public static final int InteractServiceWorker_executeBatch_PrepareForCommandLoop = InteractServiceWorker_executeBatch_Begin + 50;
    public static final int InteractServiceWorker_executeBatch_ReadCommandFromList = InteractServiceWorker_executeBatch_Begin + 51;
    public static final int InteractServiceWorker_executeBatch_callExecute = InteractServiceWorker_executeBatch_Begin + 60;
    public static final int InteractServiceWorker_executeBatch_returnedFromExecute = InteractServiceWorker_executeBatch_Begin + 64;
    public static final int InteractServiceWorker_executeBatch_Complete = InteractServiceWorker_executeBatch_Begin + 80;
    public static final int InteractServiceWorker_executeBatch_Cleanup_Complete = InteractServiceWorker_executeBatch_Begin + 90;
    public static final int InteractServiceWorker_executeBatch_End = 399;

    public static final int InteractServiceWorker_execute_Begin = 400;
    public static final int InteractServiceWorker_execute_getMethodIdentifier = InteractServiceWorker_execute_Begin + 10;
    public static final int InteractServiceWorker_execute_UnknownCommandProcessed = InteractServiceWorker_execute_Begin + 90;
    public static final int InteractServiceWorker_execute_End = 499;

    /**
     * getOffers_Begin (500) and getOffers_End (599) are also the pair that
     * checkForIndividualAPIEndingsAndComputeDurations times when individual API recording is on.
     */
    public static final int InteractServiceWorker_getOffers_Begin = 500;
    public static final int InteractServiceWorker_getOffers_RequestValid = InteractServiceWorker_getOffers_Begin + 5;
    public static final int InteractServiceWorker_getOffers_addOffersBySQLByOfferCodeMap = InteractServiceWorker_getOffers_Begin + 10;
    public static final int InteractServiceWorker_getOffers_FinishedWaitingForSegmentationResult = InteractServiceWorker_getOffers_Begin + 15;
    public static final int InteractServiceWorker_getOffers_ImmediatelyObtainedSegmentationResult = InteractServiceWorker_getOffers_Begin + 20;
    public static final int InteractServiceWorker_getOffers_setOfferListAndInteractionPointName = InteractServiceWorker_getOffers_Begin + 25;
    public static final int InteractServiceWorker_getOffers_processedSegmentationStatus = InteractServiceWorker_getOffers_Begin + 30;
    public static final int InteractServiceWorker_getOffers_gotRecommendedTreatmentList = InteractServiceWorker_getOffers_Begin + 35;
    public static final int InteractServiceWorker_getOffers_gotRecommendedTreatmentListException = InteractServiceWorker_getOffers_Begin + 40;
    public static final int InteractServiceWorker_getOffers_convertAndAddTreatmentsToOffers = InteractServiceWorker_getOffers_Begin + 45;
    public static final int InteractServiceWorker_getOffers_logStatsAndUpdateInteractionPoint = InteractServiceWorker_getOffers_Begin + 50;
    public static final int InteractServiceWorker_getOffers_UpdateSession = InteractServiceWorker_getOffers_Begin + 55;
    public static final int InteractServiceWorker_getOffers_RuntimeException_Start = InteractServiceWorker_getOffers_Begin + 60;
    public static final int InteractServiceWorker_getOffers_RuntimeException_End = InteractServiceWorker_getOffers_Begin + 65;
    public static final int InteractServiceWorker_getOffers_updateGetOffersStats = InteractServiceWorker_getOffers_Begin + 70;
    public static final int InteractServiceWorker_getOffers_End = 599;

    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin = 600;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_addOffersBySQLByOfferCodeMap = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 10;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_WaitedForSegmentationResult = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 20;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_SegmentationResultObtainedImmediately = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 30;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessedSegmentationStatus = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 40;
    /**
     * Names ending in _Begin raise the timings-table indent for the rows that follow, and names
     * ending in _End lower it. This marker and its _End at +80 therefore bracket the per-request
     * rows.
     */
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessAllGetOffersRequests_Begin = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 50;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessIndividualGetOfferRequest_Begin = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 60;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessIndividualGetOfferRequest_End = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 70;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessAllGetOffersRequests_End = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 80;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_UpdatedSession = InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin
            + 90;
    public static final int InteractServiceWorker_getOffersForMultipleInteractionPoints_End = 699;

    /**
     * startSession, 700 to 799, is one of the four APIs whose duration is timed separately against
     * maxStartSessionDurationInNanos.
     */
    public static final int InteractServiceWorker_startSession_Begin = 700;
    public static final int InteractServiceWorker_startSession_Preliminary = InteractServiceWorker_startSession_Begin + 5;
    public static final int InteractServiceWorker_startSession_sessionCreated = InteractServiceWorker_startSession_Begin + 7;
    public static final int InteractServiceWorker_startSession_getOrCreateSession = InteractServiceWorker_startSession_Begin + 8;
    public static final int InteractServiceWorker_startSession_getFlowChartResult = InteractServiceWorker_startSession_Begin + 9;
    public static final int InteractServiceWorker_startSession_sessionObtained = InteractServiceWorker_startSession_Begin + 10;
    public static final int InteractServiceWorker_startSession_deploymentCacheObtained = InteractServiceWorker_startSession_Begin + 15;
    public static final int InteractServiceWorker_startSession_InteractiveChannelObtained = InteractServiceWorker_startSession_Begin + 20;
    public static final int InteractServiceWorker_startSession_AudienceValidated = InteractServiceWorker_startSession_Begin + 25;
    public static final int InteractServiceWorker_startSession_SessionParametersAdded = InteractServiceWorker_startSession_Begin + 30;
    public static final int InteractServiceWorker_startSession_AudienceProcessed = InteractServiceWorker_startSession_Begin + 35;
    public static final int InteractServiceWorker_startSession_OffersBySqlLoadedAndAdded = InteractServiceWorker_startSession_Begin + 40;
    public static final int InteractServiceWorker_startSession_sessionUpdated = InteractServiceWorker_startSession_Begin + 45;
    public static final int InteractServiceWorker_startSession_Completed = InteractServiceWorker_startSession_Begin + 50;
    public static final int InteractServiceWorker_startSession_End = 799;

    /**
     * getProfile ends at 889 rather than 899, which leaves 890 to 899 for the status-code override
     * markers. 889 is not 99 above 800, so end() would not treat this pair as a subsystem.
     */
    public static final int InteractServiceWorker_getProfile_Begin = 800;
    public static final int InteractServiceWorker_getProfile_GetFieldNames = InteractServiceWorker_getProfile_Begin + 30;
    public static final int InteractServiceWorker_getProfile_SetProfileRecord = InteractServiceWorker_getProfile_Begin + 60;
    public static final int InteractServiceWorker_getProfile_Exception = InteractServiceWorker_getProfile_Begin + 80;
    public static final int InteractServiceWorker_getProfile_End = 889;

    public static final int InteractServiceWorker_OverrideStatusCode_Begin = 890;
    public static final int InteractServiceWorker_OverrideStatusCode_End = 899;

    /**
     * postEvent's begin (900) and end (999) are timed separately when individual API recording is
     * on.
     */
    public static final int InteractServiceWorker_postEvent_Begin = 900;
    public static final int InteractServiceWorker_postEvent_GetEvent = InteractServiceWorker_postEvent_Begin + 10;
    public static final int InteractServiceWorker_postEvent_SetEvent = InteractServiceWorker_postEvent_Begin + 20;
    public static final int InteractServiceWorker_postEvent_LogUserEvent = InteractServiceWorker_postEvent_Begin + 30;
    public static final int InteractServiceWorker_postEvent_ProcessParameters = InteractServiceWorker_postEvent_Begin + 35;
    public static final int InteractServiceWorker_postEvent_LogCustomLoggerEvent = InteractServiceWorker_postEvent_Begin + 40;
    public static final int InteractServiceWorker_postEvent_ProcessEvent = InteractServiceWorker_postEvent_Begin + 50;
    public static final int InteractServiceWorker_postEvent_ExceptionHandler = InteractServiceWorker_postEvent_Begin + 60;
    public static final int InteractServiceWorker_postEvent_End = 999;

    public static final int InteractServiceWorker_setAudience_Begin = 1000;
    public static final int InteractServiceWorker_setAudience_End = 1009;

    public static final int InteractServiceWorker_loadSuppressedOffers_Begin = 1010;
    public static final int InteractServiceWorker_loadSuppressedOffers_End = 1019;

    public static final int InteractServiceWorker_executeFlowchart_Begin = 1020;
    public static final int InteractServiceWorker_executeFlowchart_Preliminary = InteractServiceWorker_executeFlowchart_Begin + 1;
    public static final int InteractServiceWorker_executeFlowchart_getFlowcharts = InteractServiceWorker_executeFlowchart_Begin + 2;
    public static final int InteractServiceWorker_executeFlowchart_requestSegmentation = InteractServiceWorker_executeFlowchart_Begin + 3;
    public static final int InteractServiceWorker_executeFlowchart_initSegmentation = InteractServiceWorker_executeFlowchart_Begin + 4;
    public static final int InteractServiceWorker_executeFlowchart_SystemException = InteractServiceWorker_executeFlowchart_Begin + 7;
    /**
     * Works out to 1029, which closes the 1020 to 1029 block.
     */
    public static final int InteractServiceWorker_executeFlowchart_End = InteractServiceWorker_executeFlowchart_Begin + 9;

    public static final int InteractServiceWorker_loadOffersBySQL_Begin = 1030;
    public static final int InteractServiceWorker_loadOffersBySQL_End = 1039;

    public static final int InteractServiceWorker_getVersion_Begin = 1040;
    public static final int InteractServiceWorker_getVersion_End = 1049;

    public static final int InteractServiceWorker_endSession_Begin = 1050;
    public static final int InteractServiceWorker_endSession_End = 1059;

    public static final int InteractServiceWorker_resetSession_Begin = 1060;
    public static final int InteractServiceWorker_resetSession_End = 1069;

    public static final int InteractServiceWorker_prepareSession_Begin = 1070;
    public static final int InteractServiceWorker_prepareSession_End = 1079;

    public static final int InteractServiceWorker_addParametersToSession_Begin = 1080;
    public static final int InteractServiceWorker_addParametersToSession_End = 1089;

    public static final int InteractServiceWorker_getSession_Begin = 1090;
    public static final int InteractServiceWorker_getSession_End = 1099;

    public static final int InteractServiceWorker_validateAndSetAudienceId_Begin = 1100;
    public static final int InteractServiceWorker_validateAndSetAudienceId_End = 1109;

    public static final int InteractServiceWorker_processAudience_Begin = 1110;
    public static final int InteractServiceWorker_processAudience_LaunchPatternStateLoader = InteractServiceWorker_processAudience_Begin + 2;
    public static final int InteractServiceWorker_processAudience_LaunchTableDrivenOffersLoader = InteractServiceWorker_processAudience_Begin + 4;
    public static final int InteractServiceWorker_processAudience_PrepareSessionData = InteractServiceWorker_processAudience_Begin + 6;
    public static final int InteractServiceWorker_processAudience_LoadProfileData = InteractServiceWorker_processAudience_Begin + 8;
    public static final int InteractServiceWorker_processAudience_LoadProfileData_AudienceIDNotFoundException = InteractServiceWorker_processAudience_Begin
            + 10;
    public static final int InteractServiceWorker_processAudience_LoadProfileData_SystemException = InteractServiceWorker_processAudience_Begin + 12;
    public static final int InteractServiceWorker_processAudience_GetProfile = InteractServiceWorker_processAudience_Begin + 14;
    public static final int InteractServiceWorker_processAudience_RequestPatternStateResults = InteractServiceWorker_processAudience_Begin + 15;
    public static final int InteractServiceWorker_processAudience_GetPatternStateResults = InteractServiceWorker_processAudience_Begin + 16;
    public static final int InteractServiceWorker_processAudience_MergePatternStates = InteractServiceWorker_processAudience_Begin + 18;
    public static final int InteractServiceWorker_processAudience_AudienceIDNotFoundException = InteractServiceWorker_processAudience_Begin + 20;
    public static final int InteractServiceWorker_processAudience_PatternState_Exception = InteractServiceWorker_processAudience_Begin + 22;
    public static final int InteractServiceWorker_processAudience_RequestTableOffersResults = InteractServiceWorker_processAudience_Begin + 23;
    public static final int InteractServiceWorker_processAudience_GetTableOffersResults = InteractServiceWorker_processAudience_Begin + 24;
    /**
     * 1110 + 39 = 1149, so processAudience owns 1110 to 1149 and the next block starts at 1150.
     */
    public static final int InteractServiceWorker_processAudience_End = InteractServiceWorker_processAudience_Begin + 39;

    public static final int InteractServiceWorker_processSegmentationStatus_Begin = 1150;
    public static final int InteractServiceWorker_processSegmentationStatus_End = 1159;

    public static final int InteractServiceWorker_isGetOffersRequestValid_Begin = 1160;
    public static final int InteractServiceWorker_isGetOffersRequestValid_End = 1169;

    // Section #5:  1170 - 1179 : SegmentationResultCacheObject
    public static final int SegmentationResultCacheObject_addFlowchartResult_Begin = 1170;
    /**
     * Computed from the previous block: 1169 + 10 = 1179, the top of this 1170 to 1179 section.
     */
    public static final int SegmentationResultCacheObject_addFlowchartResult_End = InteractServiceWorker_isGetOffersRequestValid_End + 10;

    // Section #6:  1180 - 1199 : TreatmentManager interaction
    public static final int TreatmentManager_getRecommendedTreatmentList1_Begin = 1180;
    /**
     * Each of the three variants uses an adjacent pair of IDs, such as 1180 and 1181.
     */
    public static final int TreatmentManager_getRecommendedTreatmentList1_End = TreatmentManager_getRecommendedTreatmentList1_Begin + 1;
    public static final int TreatmentManager_getRecommendedTreatmentList2_Begin = 1182;
    public static final int TreatmentManager_getRecommendedTreatmentList2_End = TreatmentManager_getRecommendedTreatmentList2_Begin + 1;
    public static final int TreatmentManager_getRecommendedTreatmentList3_Begin = 1184;
    public static final int TreatmentManager_getRecommendedTreatmentList3_End = TreatmentManager_getRecommendedTreatmentList3_Begin + 1;

    // Section #7:  1200 - 1299 : TreatmentManager.getRecommendedTreatmentList()
    public static final int TreatmentManager_getRecommendedTreatmentList_Begin = 1200;
    public static final int TreatmentManager_getRecommendedTreatmentList_GenerateInitialListOfOffers = TreatmentManager_getRecommendedTreatmentList_Begin
            + 10;
    public static final int TreatmentManager_getRecommendedTreatmentList_FilterOfferList = TreatmentManager_getRecommendedTreatmentList_Begin + 30;
    public static final int TreatmentManager_getRecommendedTreatmentList_OptimizeRecommendedList = TreatmentManager_getRecommendedTreatmentList_Begin + 60;
    public static final int TreatmentManager_getRecommendedTreatmentList_PostProcessRecommendedOffers = TreatmentManager_getRecommendedTreatmentList_Begin
            + 80;
    public static final int TreatmentManager_getRecommendedTreatmentList_ApplyOfferConstraints = TreatmentManager_getRecommendedTreatmentList_Begin + 90;
    /**
     * 1299 - 1200 = 99, so end() accepts this pair as a subsystem match when 1200 was the run's
     * first marker.
     */
    public static final int TreatmentManager_getRecommendedTreatmentList_End = 1299;

    // Section #8:  1300 - 1399 : EventHandler.HandleEvent
    public static final int EventHandler_handleEvent_Begin = 1300;
    public static final int EventHandler_handleEvent_PrepareEventMap = EventHandler_handleEvent_Begin + 10;
    public static final int EventHandler_handleEvent_notifytoRemoteEventPatternEvaluator = EventHandler_handleEvent_Begin + 20;
    public static final int EventHandler_handleEvent_updateAndEvaluatePattern = EventHandler_handleEvent_Begin + 30;
    public static final int EventHandler_handleEvent_InvokeActionsInQueue = EventHandler_handleEvent_Begin + 40;
    public static final int EventHandler_handleEvent_HandleInferredEventsByPatternEvaluator = EventHandler_handleEvent_Begin + 50;
    public static final int EventHandler_handleEvent_HandleInferredEventsByProcessor = EventHandler_handleEvent_Begin + 60;
    public static final int EventHandler_handleEvent_End = 1399;

    // Section #9: 1400 - 1499 : EventPatternStateManager.MergePatternStates
    public static final int EventPatternStateManager_mergePatternStates1_Begin = 1400;
    public static final int EventPatternStateManager_mergePatternStates1_AcquireLock = EventPatternStateManager_mergePatternStates1_Begin + 10;
    public static final int EventPatternStateManager_mergePatternStates1_getPatternStatesWithLoader = EventPatternStateManager_mergePatternStates1_Begin
            + 20;
    public static final int EventPatternStateManager_mergePatternStates1_mergeBasePatternStates = EventPatternStateManager_mergePatternStates1_Begin + 30;
    public static final int EventPatternStateManager_mergePatternStates1_getAllPatternStates = EventPatternStateManager_mergePatternStates1_Begin + 40;
    public static final int EventPatternStateManager_mergePatternStates1_evaluatePatternStates = EventPatternStateManager_mergePatternStates1_Begin + 70;
    public static final int EventPatternStateManager_mergePatternStates1_cachePatternStates = EventPatternStateManager_mergePatternStates1_Begin + 90;
    public static final int EventPatternStateManager_mergePatternStates1_End = 1499;

    public static final int EventPatternStateManager_mergePatternStates2_Begin = 1500;
    public static final int EventPatternStateManager_mergePatternStates2_AcquireLock = EventPatternStateManager_mergePatternStates2_Begin + 20;
    public static final int EventPatternStateManager_mergePatternStates2_getPatternStates = EventPatternStateManager_mergePatternStates2_Begin + 40;
    public static final int EventPatternStateManager_mergePatternStates2_updatePatternStates = EventPatternStateManager_mergePatternStates2_Begin + 60;
    public static final int EventPatternStateManager_mergePatternStates2_resetPatternStates = EventPatternStateManager_mergePatternStates2_Begin + 80;
    public static final int EventPatternStateManager_mergePatternStates2_End = 1599;

    // Section #10: 1600 - 1699 : EventPatternStateManager.updateAndEvaluatePattern
    public static final int EventPatternStateManager_updateAndEvaluatePattern_Begin = 1600;
    public static final int EventPatternStateManager_updateAndEvaluatePattern_EvaluatePatterns = EventPatternStateManager_updateAndEvaluatePattern_Begin
            + 50;
    public static final int EventPatternStateManager_updateAndEvaluatePattern_End = 1699;

    // Section #11: 1700 - 1709 : EventPatternStateManager.refreshPatternStates
    public static final int EventPatternStateManager_refreshPatternStates_Begin = 1700;
    public static final int EventPatternStateManager_refreshPatternStates_End = 1709;

    // Section #12: 1710 - 1719 : EventPatternStateManager
    public static final int EventPatternStateManager_getEventPatternStatus_Begin = 1710;
    public static final int EventPatternStateManager_getEventPatternStatus_End = 1719;

    // Section #13: 1720 - 1729 : EventPatternStateManager
    // Attention: Markers counter must be on range 1720-1729
    public static final int EventPatternStateManager_refreshRemoteEventPatternStatus_Begin = 1720;
    /**
     * 1720 + 6 = 1726, inside the 1720 to 1729 range this section requires.
     */
    public static final int EventPatternStateManager_refreshRemoteEventPatternStatus_ProcessRemoteStates = EventPatternStateManager_refreshRemoteEventPatternStatus_Begin
            + 6;
    public static final int EventPatternStateManager_refreshRemoteEventPatternStatus_End = 1729;

    // Section #14: Reserved for EventPatternStateManager
    public static final int EventPatternStateManager_getPatternStates_Begin = 1730;
    public static final int EventPatternStateManager_getPatternStates_End = 1739;

    // Section #15: 1740 - 1785 : EventPatternStateManager
    // Attention: Markers counter must be on range 1740-1749
    public static final int EventPatternStateManager_getPatternStatesWithLoader_Begin = 1740;
    public static final int EventPatternStateManager_getPatternStatesWithLoader_CacheGet = EventPatternStateManager_getPatternStatesWithLoader_Begin + 4;
    public static final int EventPatternStateManager_getPatternStatesWithLoader_CachePut = EventPatternStateManager_getPatternStatesWithLoader_Begin + 6;
    public static final int EventPatternStateManager_getPatternStatesWithLoader_End = 1749;

    public static final int EventPatternStateManager_getPatternStatesInCache_Begin = 1750;
    public static final int EventPatternStateManager_getPatternStatesInCache_End = 1759;

    public static final int EventPatternStateManager_getStatesForPatterns_Begin = 1760;
    public static final int EventPatternStateManager_getStatesForPatterns_End = 1769;

    public static final int EventPatternStateManager_persistPatternStates_Begin = 1770;
    public static final int EventPatternStateManager_persistPatternStates_End = 1779;

    /**
     * These three method pairs use consecutive IDs, 1780 to 1785, rather than ten-wide blocks.
     */
    public static final int EventPatternStateManager_lockPatternStates_Begin = 1780;
    public static final int EventPatternStateManager_lockPatternStates_End = 1781;
    public static final int EventPatternStateManager_unlockPatternStates_Begin = 1782;
    public static final int EventPatternStateManager_unlockPatternStates_End = 1783;
    public static final int EventPatternStateManager_notifyUnlock_Begin = 1784;
    public static final int EventPatternStateManager_notifyUnlock_End = 1785;

    // Section #16: 2000-2089  : InteractSessionManager
    public static final int InteractSessionManager_open_Begin = 2000;
    public static final int InteractSessionManager_open_putAndGetFromConcurrentMap = InteractSessionManager_open_Begin + 2;
    public static final int InteractSessionManager_open_Attempt_Initialize = InteractSessionManager_open_Begin + 4;
    public static final int InteractSessionManager_open_Initialized = InteractSessionManager_open_Begin + 6;
    /**
     * 2000 + 9 = 2009. open and initialize each take a ten-wide block.
     */
    public static final int InteractSessionManager_open_End = InteractSessionManager_open_Begin + 9;

    public static final int InteractSessionManager_initialize_Begin = 2010;
    public static final int InteractSessionManager_initialize_SID_Lock_Acquired = InteractSessionManager_initialize_Begin + 6;
    public static final int InteractSessionManager_initialize_End = InteractSessionManager_initialize_Begin + 9;

    public static final int InteractSessionManager_createSession_End = 2020;
    public static final int InteractSessionManager_createSession_Begin = 2029;

    public static final int InteractSessionManager_close_Begin = 2030;
    public static final int InteractSessionManager_close_End = 2039;
    public static final int InteractSessionManager_notifyUnlock_Begin = 2040;
    public static final int InteractSessionManager_notifyUnlock_End = 2049;
    public static final int InteractSessionManager_getSession_Begin = 2050;
    public static final int InteractSessionManager_getSession_End = 2059;
    public static final int InteractSessionManager_removeSession_Begin = 2060;
    public static final int InteractSessionManager_removeSession_End = 2069;
    public static final int InteractSessionManager_updateSession_Begin = 2070;
    public static final int InteractSessionManager_updateSession_End = 2079;
    public static final int InteractSessionManager_getOrCreateSession_Begin = 2080;
    public static final int InteractSessionManager_getOrCreateSession_End = 2089;

    // Section #17: 2980-2989  : CommandImpl
    public static final int CommandImpl_readExternal_Begin = 2980;
    /**
     * These are written as literals inside 2980 to 2989; no marker in this section uses 2982 or
     * 2987.
     */
    public static final int CommandImpl_readExternal_InitialStringAndBools = 2981;
    public static final int CommandImpl_readExternal_AudienceIDNVPs = 2983;
    public static final int CommandImpl_readExternal_AudienceAndEventStrings = 2984;
    public static final int CommandImpl_readExternal_EventParamNVPs = 2985;
    public static final int CommandImpl_readExternal_GetOfferRequests = 2986;
    public static final int CommandImpl_readExternal_Complete = 2988;
    public static final int CommandImpl_readExternal_End = 2989;

    // Section #18: 3000-3109  : EventPatternStateLoader
    public static final int EventPatternStateLoader_call_SUBSYSTEM_BEGIN = 3000;
    public static final int EventPatternStateLoader_call_getPatternStates = EventPatternStateLoader_call_SUBSYSTEM_BEGIN + 3;
    public static final int EventPatternStateLoader_call_LogPatternStateMetrics = EventPatternStateLoader_call_SUBSYSTEM_BEGIN + 4;
    public static final int EventPatternStateLoader_call_refreshRemotePatternStates = EventPatternStateLoader_call_SUBSYSTEM_BEGIN + 7;
    public static final int EventPatternStateLoader_call_LogDetectPatternStateMetrics = EventPatternStateLoader_call_SUBSYSTEM_BEGIN + 8;
    /**
     * 3000 + 99 = 3099. It is listed in endMarkers, so isEndMarker recognises it.
     */
    public static final int EventPatternStateLoader_call_SUBSYSTEM_END = EventPatternStateLoader_call_SUBSYSTEM_BEGIN + SUBSYSTEM_BEGIN_END_OFFSET;

    /**
     * Literal IDs 3100 to 3109 sit just above the loader's 3099 end marker.
     */
    public static final int EventPatternStateLoader_refreshRemotePatternStates_Begin = 3100;
    public static final int EventPatternStateLoader_refreshRemotePatternStates_getAllRemoteEventPatterns = 3102;
    public static final int EventPatternStateLoader_refreshRemotePatternStates_fetchAllStatesCurrentStatus = 3106;
    public static final int EventPatternStateLoader_refreshRemotePatternStates_refreshRemoteEventPatternStatus = 3107;
    public static final int EventPatternStateLoader_refreshRemotePatternStates_Exception = 3108;
    public static final int EventPatternStateLoader_refreshRemotePatternStates_End = 3109;

    // Section #19: 4000 - 4099  : TreatmentManager.retrieveCandidateList
    public static final int TreatmentManager_retrieveCandidateList_Begin = 4000;
    /**
     * 4000 + 99 = 4099. In each TreatmentManager section from 4000 up, begin and end are 99 apart,
     * so end() accepts them as a subsystem pair.
     */
    public static final int TreatmentManager_retrieveCandidateList_End = TreatmentManager_retrieveCandidateList_Begin + 99;

    // Section #20: 4100 - 4199  : TreatmentManager.getRecommendedTreatment
    public static final int TreatmentManager_getRecommendedTreatment_Begin = 4100;
    public static final int TreatmentManager_getRecommendedTreatment_End = TreatmentManager_getRecommendedTreatment_Begin + 99;

    // Section #21: 4200 - 4299  : TreatmentManager.processTreatmentList
    public static final int TreatmentManager_processTreatmentList_Begin = 4200;
    public static final int TreatmentManager_processTreatmentList_ApplyOfferConstraints = TreatmentManager_processTreatmentList_Begin + 10;
    public static final int TreatmentManager_processTreatmentList_OptimizeRecommendedList = TreatmentManager_processTreatmentList_Begin + 20;
    public static final int TreatmentManager_processTreatmentList_PostProcessRecommendedOffers = TreatmentManager_processTreatmentList_Begin + 30;
    public static final int TreatmentManager_processTreatmentList_End = TreatmentManager_processTreatmentList_Begin + 99;

    // Section #22: 4300 - 4399  : TreatmentManager.postProcessRecommendedOffers
    public static final int TreatmentManager_postProcessRecommendedOffers_Begin = 4300;
    public static final int TreatmentManager_postProcessRecommendedOffers_End = TreatmentManager_postProcessRecommendedOffers_Begin + 99;

    // Section #23: 4400 - 4499  : TreatmentManager.filterRecommendOffers
    public static final int TreatmentManager_filterRecommendedOffers_Begin = 4400;
    public static final int TreatmentManager_filterRecommendedOffers_End = TreatmentManager_filterRecommendedOffers_Begin + 99;

    // Section #24: 4500 - 4599  : TreatmentManager.filterRecommendList
    public static final int TreatmentManager_filterRecommendList_Begin = 4500;
    public static final int TreatmentManager_filterRecommendList_End = TreatmentManager_filterRecommendList_Begin + 99;

    // Section #25: 4600 - 4699  : TreatmentManager.optimizeRecommendList
    public static final int TreatmentManager_optimizeRecommendList_Begin = 4600;
    public static final int TreatmentManager_optimizeRecommendList_End = TreatmentManager_optimizeRecommendList_Begin + 99;

    // Section #26: 9000 - 9099  : :FlowchartScheduler
    public static final int FlowchartScheduler_SUBSYSTEM_BEGIN = 9000;
    public static final int FlowchartScheduler_addRootToReadyList = FlowchartScheduler_SUBSYSTEM_BEGIN + 10;
    public static final int FlowchartScheduler_scheduleReadyProcessBoxes = FlowchartScheduler_SUBSYSTEM_BEGIN + 30;
    public static final int FlowchartScheduler_takeProcessBoxResult = FlowchartScheduler_SUBSYSTEM_BEGIN + 50;
    public static final int FlowchartScheduler_getCompletedProcessBoxResult = FlowchartScheduler_SUBSYSTEM_BEGIN + 60;
    public static final int FlowchartScheduler_handleProcessBoxCompletion = FlowchartScheduler_SUBSYSTEM_BEGIN + 70;
    public static final int FlowchartScheduler_Exception = FlowchartScheduler_SUBSYSTEM_BEGIN + 90;
    /**
     * 9000 + 99 = 9099, the flowchart scheduler's end marker registered in endMarkers.
     */
    public static final int FlowchartScheduler_SUBSYSTEM_END = FlowchartScheduler_SUBSYSTEM_BEGIN + SUBSYSTEM_BEGIN_END_OFFSET;

    // Section #27: 9100 - 9199  : :ExternalCalloutImpl
    public static final int ExternalCalloutImpl_run_Begin = 9100;
    /**
     * The callout uses 9100, 9101 and 9109 inside a ten-wide block.
     */
    public static final int ExternalCalloutImpl_run_Complete = 9101;
    public static final int ExternalCalloutImpl_run_End = 9109;

    /**
     * Markers which begin and end an entire subsystem.
     * 
     */

    private static final int beginMarkers[] = {
            PerformanceStatFilter_doFilter_SUBSYSTEM_BEGIN,
            FlowchartScheduler_SUBSYSTEM_BEGIN,
            EventPatternStateLoader_call_SUBSYSTEM_BEGIN,
    };

    /**
     * Only these three IDs count as end markers for isEndMarker. record() uses that check to warn
     * when a stamp follows a finished subsystem; method-level _End markers are not in this list.
     */
    private static final int endMarkers[] = {
            PerformanceStatFilter_doFilter_SUBSYSTEM_END,
            FlowchartScheduler_SUBSYSTEM_END,
            EventPatternStateLoader_call_SUBSYSTEM_END,
    };

    static {
        // Static fields above are initialised in textual order before this block runs. The name
        // map, the logger and every marker constant therefore exist when reflection and logging
        // start.
        populateMarkerNameHashmap();
        // Must run before logPerformanceMonitoringConfiguration, so that the GC bean names it
        // prints are already filled in.
        initializeGarbageCollectionRecording();
        logPerformanceMonitoringConfiguration();
        // Copies the flag into the timestamp list class's static field before any thread creates a
        // list.
        setUseMillisecondTimers( bUseMillisecondTimers );

        // Apply any overrides of the process listing command lines
        linuxProcessListingCmd = ( linuxProcessListingOverride != null ? linuxProcessListingOverride.split( " " ) : linuxProcessListingCmd );
        // Each override replaces the whole argument array; for example, "tasklist /v" becomes
        // {"tasklist", "/v"}.
        windowsProcessListingCmd = ( windowsProcessListingOverride != null ? windowsProcessListingOverride.split( " " ) : windowsProcessListingCmd );
    }

    /**
     * The begin marker must be called as early as possible in the request-handling life of a thread at a location where the functional area spans multiple
     * methods.
     */
    public static void begin( int markerId ) {
        // Any Exception inside is caught, counted in atomicBeginExceptions and logged, so the call
        // site never receives it.
        try {
            // When monitoring is off, timeStamps.get() is never reached, so no per-thread list is
            // created.
            if ( !bPerformanceMonitoringEnabled )
                return;

            PerformanceThreadTimeStampList stamps = timeStamps.get();

            // Record as diagnostic data the beginning of the thread
            if ( bDebugMode ) {
                // In the after-end case below, clearInternalDiagnosticData runs after this attach,
                // so the entry just added is cleared with the rest.
                attachInternalBeginEndMarkerThreadData( stamps, "Begin" );
            }

            // Typically a thread has not was not yet begun or has already finished
            if ( !stamps.began ) {
                // Fresh thread: nothing has begun yet, so a new run starts.
                stamps.begin();
            } else if ( stamps.ended ) {
                // The previous run was closed by a matching end(). Start over and drop the
                // diagnostic data gathered for it.
                stamps.begin();
                stamps.clearInternalDiagnosticData();
            }
            // The previous begin() on this thread was not matched by an end()
            else {
                // Reached when began is set but ended is not. Examples are begin(10000),
                // record(...), begin(9000) with no end() between, or any run whose end() did not
                // match its first marker.
                atomicConsecutiveBeginIncidents.incrementAndGet();
                // If the system does not tolerate multiple subsystems per thread then dump stamp system
                // state and restart stamps from scratch
                if ( !bTolerateMultipleSubsystemsPerThread ) {
                    // Reports names[0], the marker that opened the current run, against the new
                    // marker and the index it would take.
                    String data = String.format( "    First begin marker [index  0] = %s\n" + "     This begin marker [index %2d] = %s",
                            getMarkerName( stamps.names[0] ), stamps.index, getMarkerName( markerId ) );
                    logPerformanceIncident( stamps, "Encountered multiple consecutive begin() calls.  " + "Dumping existing timing history and starting anew.", data );
                    // Discards the unfinished run and falls through, so the new marker opens a
                    // fresh one with a new wall-clock time and GC baseline.
                    stamps.begin();
                }
                // The system is aggressively attempting to tolerate multiple subsystems per thread.
                // Just add this marker to the existing subsystem.
                else {
                    // Tolerant mode: the new begin marker is stamped into the current run and the
                    // method returns. The wall-clock start and GC baseline of the first begin()
                    // stay in place.
                    stamps.stampAndAdvance( markerId );
                    return;
                }
            }

            // Record the begin
            stamps.stampAndAdvance( markerId );

            // Wall clock start time meant for desktop and human friendly view of when this thread began
            stamps.systemClockMsValueAtBegin = System.currentTimeMillis();

            // Record garbage collection times and count
            if ( bRecordGarbageCollections ) {
                // Snapshots the collector count and time so end() can report the difference.
                recordGarbageCollectionInfo( stamps, true ); // Start of request=true
            }
        } catch ( Exception e ) {
            // Get the stack trace into the local variable so that it can be caught by the debugger
            String stackTrace = ExceptionUtils.getStackTrace( e );

            // Counted before logging, so the incident summary includes this exception even if
            // logging itself fails.
            atomicBeginExceptions.incrementAndGet();
            logError( "begin()", e );
        }
    }

    /**
     * Record an important performance timing marker for the executing thread.
     * <p>
     * 
     */
    public static void record( int markerId ) {
        try {
            if ( !bPerformanceMonitoringEnabled )
                return;

            PerformanceThreadTimeStampList stamps = timeStamps.get();

            // The first marker beyond the end() marker does not cause an exception or error
            // but represents a likely developer mistake of not including a begin() call
            boolean indexValid = ( stamps.index > 0 && stamps.index < MAX_TIMESTAMPS_PER_THREAD );
            // index > 0 guarantees that names[index - 1] exists; with index 5, the last stamped
            // marker is names[4].
            if ( indexValid ) {
                int lastMarker = stamps.names[stamps.index - 1];
                // This only logs. The marker is still passed to recordEx below and lands after the
                // end marker.
                if ( isEndMarker( lastMarker ) ) {
                    logPerformanceIncident( stamps, "record() is about to write past an end() marker.",
                            String.format( "   end() = %s\nrecord() = %s", getMarkerName( lastMarker ), getMarkerName( markerId ) ) );
                }
            }

            // The returned list is ignored here; a null return only means the stamp was refused or
            // the list was restarted.
            recordEx( stamps, markerId );
        } catch ( Exception e ) {
            // Get the stack trace into the local variable so that it can be caught by the debugger
            String stackTrace = ExceptionUtils.getStackTrace( e );

            atomicRecordExceptions.incrementAndGet();
            logError( "record()", e );
        }
    }

    /**
     * End final marker and have the stats logged if software has spent too long on this thread.
     * <p>
     * 
     */

    public static void end( int markerId ) {
        try {
            if ( !bPerformanceMonitoringEnabled )
                return;

            PerformanceThreadTimeStampList stamps = timeStamps.get();

            // Record as diagnostic data the end of the thread
            if ( bDebugMode ) {
                // Debug only: notes the thread and stamp index at which end() was entered.
                attachInternalBeginEndMarkerThreadData( stamps, "End" );
            }

            // Mark the stop time now
            stamps = recordEx( stamps, markerId );
            // Null means recordEx refused the stamp (error flag, no begin, overflow) or, in debug
            // mode, restarted the list. Nothing is logged for this run in that case.
            if ( stamps == null ) {
                return;
            }

            // Check to make sure that an entire subsystem is ending
            boolean bEndCallMatchesBeginCall = ( ( markerId - stamps.names[0] ) == SUBSYSTEM_BEGIN_END_OFFSET );
            // Compares against names[0], the run's first marker, not against beginMarkers.
            // names[0] = 3000 with markerId = 3099 gives 99 and matches; 3000 with 9099 gives 6099
            // and does not. Any pair exactly 99 apart matches, such as 200 and 299.
            if ( bEndCallMatchesBeginCall ) {
                // Successfully ending a subsystem
                stamps.ended = true;
                if ( bDebugMode ) {
                    stamps.attachInternalDiagnosticData( "stamps.Ended", "true" );
                }
            } else {
                // Recording statistics about this class of incident
                atomicSubsystemBeginEndMismatchIncidents.incrementAndGet();

                // If the system does not aggressively tolerate multiple subsystems per thread then log the
                // discovered incident immediately
                if ( !bTolerateMultipleSubsystemsPerThread ) {
                    String data = String.format( "Begin marker [index  0] = %s\n" + "  End marker [index %2d] = %s\n", getMarkerName( stamps.names[0] ),
                            stamps.index, getMarkerName( markerId ) );
                    logPerformanceIncident( stamps, "The end() subsystem doesn't match the original begin() subsystem.", data );
                    // Returns without logging timings and without setting ended, so the next
                    // begin() on this thread counts as a consecutive begin.
                    return;
                }
            }

            // Scenario where the system timer wrapped around at some point during the course of this thread
            boolean bSystemTimerWrapped = ( stamps.lastStampNanos() < stamps.nanosBegun() );
            // If the last stamp is earlier than the first, durations would come out negative, so
            // the run is dropped without logging.
            if ( bSystemTimerWrapped ) {
                return;
            }

            // Record individual API durations if desired
            boolean bIndividualAPIDurationExceeded = false;
            // recordEx filled in the per-API durations as the matching begin and end markers were
            // stamped.
            if ( bRecordIndividualAPIs ) {
                bIndividualAPIDurationExceeded = isAnyIndividualAPIDurationExceeded( stamps );
                // Attach API timings data to the stamps so it gets logged with the rest of the data
                if ( bIndividualAPIDurationExceeded || bForceLoggingOfAllRequests ) {
                    // Attached only when this run will be logged, so the durations appear in the
                    // attached-data table.
                    attachAPITimingsData( stamps );
                }
            }

            // Check total request duration 
            long requestDurationInNanos = stamps.nanosElapsed();
            // With the default 1500 ms limit, a run of 1,499,999,999 ns is not exceeded and one of
            // 1,500,000,000 ns is.
            boolean bRequestDurationExceeded = ( requestDurationInNanos >= maxRequestDurationInNanos );

            if ( bRequestDurationExceeded ) {
                // Counted even when no log entry follows. Each HTMI event prints the running total
                // as totalRequestsExceeded.
                atomicNumberOfTimesMaximumRequestDurationExceeded.incrementAndGet();
            }

            // Print summary stats to the log if the duration was exceeded
            boolean bLogThisThread = ( bRequestDurationExceeded || bIndividualAPIDurationExceeded || bForceLoggingOfAllRequests );
            if ( bLogThisThread ) {
                // Record garbage collection information
                if ( bRecordGarbageCollections ) {
                    // Taken only for logged runs and after the last stamp, so the GC delta spans
                    // the whole request.
                    recordGarbageCollectionInfo( stamps, false ); // False indicates end of request
                }

                // Attach information about the thread in terms of both begin & end time and tids 
                stamps.attachData( "Thread.Begin     ", "" + new Date( stamps.systemClockMsValueAtBegin ) );
                // Labels are padded with trailing spaces to line up. The alphabetical sort in
                // appendAttachedSessionDataSummary keeps the four Thread.* entries together.
                stamps.attachData( "Thread.Duration  ", String.format( "%,d milliseconds", stamps.millisElapsed() ) );
                stamps.attachData( "Thread.End.Id    ",
                        String.format( "[%,d] %s", Thread.currentThread().getId(), Thread.currentThread().getName() ) );
                // Reports one less than the current index; with an index of 12 the table shows 11.
                stamps.attachData( "Thread.StampCount", ( stamps.index - 1 ) );

                // Log thread performance data
                logThreadPerformanceDataToLog4J( requestDurationInNanos, stamps );
            }

        } catch ( Exception e ) {
            // Get the stack trace into the local variable so that it can be caught by the debugger
            String stackTrace = ExceptionUtils.getStackTrace( e );

            atomicEndExceptions.incrementAndGet();
            logError( "end()", e );
        }
    }

    /**
     * Stores a label/value pair on the calling thread's list for printing in the attached-data
     * table. It does nothing when monitoring is disabled, and exceptions are counted in
     * atomicAttachExceptions.
     */
    public static void attachData( String label, Object value ) {
        try {
            if ( !bPerformanceMonitoringEnabled )
                return;

            PerformanceThreadTimeStampList stamps = timeStamps.get();
            stamps.attachData( label, value );
        } catch ( Exception e ) {
            // Get the stack trace into the local variable so that it can be caught by the debugger
            String stackTrace = ExceptionUtils.getStackTrace( e );

            atomicAttachExceptions.incrementAndGet();
            logError( "attach()", e );
        }
    }

    // Private implementation "record" and "end"
    private static PerformanceThreadTimeStampList recordEx( PerformanceThreadTimeStampList stamps, int markerId ) throws Exception {
        // Throws rather than returning null, so the public caller's catch counts this as an
        // exception instead of a refused stamp.
        if ( stamps == null )
            throw new Exception( "NULL stamps pointer passed to recordEx()" );

        // Debug mode records every marker regardless of the error flag or a missing begin(), and
        // restarts the list from the top when it fills.
        if ( bDebugMode ) {
            // Restart the recording at the top of the list if overflow has been reached
            if ( stampIndexOutOfBounds( markerId, stamps ) ) {
                // Restarts the list with this marker as its first entry and returns null, so end()
                // skips matching and logging for this call.
                stamps.begin();
                stamps.stampAndAdvance( markerId );
                return null;
            }

            stamps.stampAndAdvance( markerId );
            return stamps;
        }

        // Continue if not in debug mode

        // Subsystem incidents automatically turn off further measuring until the next begin() call
        if ( stamps.isErrorFlagSet() ) {
            // A refused stamp returns null without logging again, so one incident yields one
            // report for the run.
            return null;
            // The marker was recorded outside of a begin/end block
        } else if ( lacksBegunFlag( markerId, stamps ) ) {
            // lacksBegunFlag has already logged the incident. Setting the flag turns later stamps
            // on this thread into silent refusals at the branch above.
            stamps.setErrorFlag( "Lacks begun flag" );
            return null;
            // The index check keeps the stamp arrays from being written past their end
        } else if ( stampIndexOutOfBounds( markerId, stamps ) ) {
            // stampIndexOutOfBounds logs the overflow once. The flag silences the rest of the run.
            stamps.setErrorFlag( "Stamp index out of bounds" );
            return null;
        } else {
            stamps.stampAndAdvance( markerId );

            // Check individual API timings
            if ( bRecordIndividualAPIs ) {
                // Per-API start and end times are captured only in this non-debug path, so debug
                // mode leaves the four durations untouched.
                checkForIndividualAPIEndingsAndComputeDurations( markerId, stamps );
            }

            return stamps;
        }
    }

    /**
     * Lets callers ask mid-run whether end() would log this thread. It uses the time of the last
     * stamp rather than the current time, and per-API durations count only for APIs that have
     * already stamped their end marker.
     */
    public static boolean isMaxDurationExceeded() {
        try {
            if ( !bPerformanceMonitoringEnabled )
                return false;

            PerformanceThreadTimeStampList stamps = timeStamps.get();
            if ( !stamps.began ) {
                return false;
            }

            // Check total request duration 
            long requestDurationInNanos = ( stamps.lastStampNanos() - stamps.nanosBegun() );
            boolean bRequestDurationExceeded = ( requestDurationInNanos >= maxRequestDurationInNanos );

            // Print summary stats to the log if the duration was exceeded
            boolean bIndividualAPIDurationExceeded = ( bRecordIndividualAPIs && isAnyIndividualAPIDurationExceeded( stamps ) );
            boolean bLogThisThread = ( bIndividualAPIDurationExceeded || bRequestDurationExceeded || bForceLoggingOfAllRequests );
            return bLogThisThread;
        } catch ( Exception e ) {
            // Any exception yields false, so a failure here never triggers extra logging.
            return false;
        }
    }

    public static boolean isPerformanceMonitoringEnabled() {
        return bPerformanceMonitoringEnabled;
    }

    /**
     * Takes effect at the next public call on any thread. The configuration is logged again to
     * record the change.
     */
    public static void setPerformanceMonitoringEnabled( boolean bPerformanceMonitoringEnabled ) {
        Performance.bPerformanceMonitoringEnabled = bPerformanceMonitoringEnabled;
        logPerformanceMonitoringConfiguration();
    }

    public static boolean getUseMillisecondTimers() {
        return bUseMillisecondTimers;
    }

    /**
     * Keeps this class's flag and the list class's static flag in step, so getUseMillisecondTimers
     * reports what the list class was given.
     */
    public static void setUseMillisecondTimers( boolean value ) {
        bUseMillisecondTimers = value;
        PerformanceThreadTimeStampList.bUseMillisecondTimers = value;
    }

    // Convert a marker ID to its declared marker name
    private static String getMarkerName( int markerId ) {
        // IDs not in the map, such as values never declared as a public static final int, come
        // back as "<unknown>".
        return ( markerIdsToNames.containsKey( markerId ) ? markerIdsToNames.get( markerId ) : "<unknown>" );
    }

    /**
     * Writes into the same map getMarkerName reads and replaces any name already stored under that
     * ID. additionalRuntimeMarkers is not touched.
     */
    private static void addRuntimeMarker( int markerId, String markerName ) {
        markerIdsToNames.put( markerId, markerName );
    }

    /**
     * Builds the whole HTMI event in one buffer and logs it with a single call, so its sections
     * stay together as one entry.
     */
    private static void logThreadPerformanceDataToLog4J( long requestDurationInNanos, PerformanceThreadTimeStampList stamps ) {

        // Integer division truncates, so 1,734,999,999 ns logs as 1,734 ms.
        long requestDurationInMs = ( requestDurationInNanos / nanosPerMilli );
        long requestDurationToLogAtInMs = ( maxRequestDurationInNanos / nanosPerMilli );

        StringBuffer buf = new StringBuffer( defaultLogEntryStringBufferSize );
        buf.append( String
                .format(
                        "[HTMI Event]  The duration of an API or request exceeded the specified threshold.  requestDuration=%,d ms   requestDurationToLogAt=%,d ms   totalRequestsExceeded=%,d\n\n",
                        requestDurationInMs, requestDurationToLogAtInMs, atomicNumberOfTimesMaximumRequestDurationExceeded.get() ) );

        // Print incidents if any occurred
        if ( appendPerformanceSystemIncidents( buf ) ) {
            // A blank line follows a section only when the appender reports that it wrote
            // something; the two appenders below always return true.
            buf.append( '\n' );
        }

        // Attached session data diagnosis
        if ( appendAttachedSessionDataSummary( buf, stamps ) ) {
            buf.append( '\n' );
        }

        // Marker Execution Timings Table
        if ( appendMarkerTimingsTable( buf, stamps ) ) {
            buf.append( '\n' );
        }

        // Print a list of processes and their stats
        if ( bRecordBackgroundProcesses ) {
            // Runs an external command on the request thread and waits for its output, which adds
            // its run time to the cost of logging.
            appendBackgroundProcessListing( buf );
            buf.append( '\n' );
        }

        // Actaully write the log entry to the log file
        logEvent( buf.toString() );
    }

    private static void logEvent( String msg ) {
        // Timing reports are written at info level, which logPerformanceMonitoringConfiguration
        // enables on this logger.
        log.info( msg );
    }

    private static void logInfo( String msg ) {
        // Configuration notices go through log.error with an Info prefix, so they are written at
        // error level.
        log.error( "[HTMI Info]  " + msg );
    }

    private static void logError( Exception e ) {
        log.error( "[HTMI Error]", e );
    }

    private static void logError( String title ) {
        log.error( "[HTMI Error]  " + title );
    }

    private static void logError( String title, Exception e ) {
        log.error( "[HTMI Error]  " + title, e );
    }

    /**
     * Log an error a performance incident occurred.
     * <p>
     * 
     */
    private static void logPerformanceIncident( PerformanceThreadTimeStampList stamps, String caption, String details ) {
        // Every section is built inside the try. If any of them throws, only that exception is
        // logged and the incident text is lost.
        try {
            logError( String
                    .format( "%s\n\nDetails:\n\n%s\n\nIncidents Summary:\n\n%s\n\nIncidents Diagnostics:\n\n%s\n\nAttached Session Data:\n\n%s\n\nStack Trace:\n\n%s\n\nMarker History:\n\n%s\n\nJVM Parameters:\n\n%s\n",
                            caption, details, getPerformanceSystemIncidentsSummary( stamps ),
                            getPerformanceSystemIncidentDetails( stamps ), getAttachedSessionDataSummary( stamps ), getStackTraceAsString(),
                            getMarkerTimingHistory( stamps ), getJVMParameterConfiguration() ) );
        } catch ( Exception e ) {
            logError( e );
        }
    }

    /**
     * Append a logging-friendly heading for any timing/logic incidents which might have occurred.
     */
    private static boolean appendPerformanceSystemIncidents( StringBuffer buf ) {
        // Each counter is read once into a local, so the trigger test and the printed line use the
        // same snapshot while other threads keep incrementing.
        long timestampOverflowIncidents = atomicTimestampOverflowIncidents.get();
        long timestampLackingBeginningIncidents = atomicTimestampLackingBeginningIncidents.get();
        long consecutiveBeginIncidents = atomicConsecutiveBeginIncidents.get();
        long subsystemBeginEndMismatchIncidents = atomicSubsystemBeginEndMismatchIncidents.get();

        long beginExceptions = atomicBeginExceptions.get();
        long recordExceptions = atomicRecordExceptions.get();
        long attachExceptions = atomicAttachExceptions.get();
        long endExceptions = atomicEndExceptions.get();

        boolean bIncidentOccurred = ( timestampOverflowIncidents + timestampLackingBeginningIncidents + consecutiveBeginIncidents
                + subsystemBeginEndMismatchIncidents + beginExceptions + endExceptions + attachExceptions ) > 0;

        // Nothing is appended when the total is zero, and the false return tells callers to skip
        // the separating blank line.
        if ( bIncidentOccurred ) {
            buf.append( String
                    .format(
                            "    Incidents:     timestampLackingBeginning=%d  consecutiveBegin=%d  subsystemBeginEndMismatch=%d  timestampOverflow=%d \n"
                                    + "    Exceptions:    begin()=%d  record()=%d  end()=%d  attach()=%d \n", timestampLackingBeginningIncidents,
                            consecutiveBeginIncidents, subsystemBeginEndMismatchIncidents, timestampOverflowIncidents, beginExceptions, recordExceptions,
                            attachExceptions, endExceptions ) );
        }

        return bIncidentOccurred;
    }

    /**
     * Prints the attached session data as a table so that it is displayed in a developer-friendly manner.
     * 
     */
    private static boolean appendAttachedSessionDataSummary( StringBuffer buf, PerformanceThreadTimeStampList stamps ) {
        // The header is written even when no data is attached, so the table always appears.
        buf.append( attachedDataColumnHeader );

        // Load all of the attached data into a tree map sorted by label
        TreeMap<String, Object> map = new TreeMap( stamps.getAttachedDataMap() );
        // The TreeMap copy sorts labels alphabetically, so "Durations.*" prints before
        // "GC.DuringRequest.Count", which prints before "Thread.Begin".
        for ( String key : map.keySet() ) {

            try {
                Object value = map.get( key );
                // Collections are flattened to arrays so Arrays.toString prints their elements; a
                // list of two IDs prints as [17, 42].
                value = ( value instanceof Collection ? ( (Collection) value ).toArray() : value );
                // A primitive array fails the Object[] cast and a null value fails getClass().
                // Both fall into the catch below and print the placeholder text.
                String valueString = ( value.getClass().isArray() ? Arrays.toString( (Object[]) value ) : "" + value );
                buf.append( String.format( "    %31s   %s\n", key, valueString ) );
            } catch ( Exception e ) {
                String valueString = "<object toString() error>";
                buf.append( String.format( "    %31s   %s\n", key, valueString ) );
            }
        }
        return true;
    }

    /**
     * Appends the table of markers recorded on this thread with their offsets and durations.
     * 
     * 
     */
    private static boolean appendMarkerTimingsTable( StringBuffer buf, PerformanceThreadTimeStampList stamps ) {
        // Nesting depth comes from marker names, not from the begin and end pairs that end()
        // matched.
        int indentLevel = 0;

        // Print header line
        buf.append( ( !bRecordThreadIdsAndNames ? logColumnHeader : logColumnHeaderWithTIDs ) );

        // Print data line by line
        for ( int i = 0; i < stamps.index; i++ ) {
            // Looked up directly instead of through getMarkerName, so an unknown ID shows its
            // number, for example "Unknown Marker ID  [12345]".
            String stampName = markerIdsToNames.get( stamps.names[i] );
            stampName = ( stampName == null ? String.format( "Unknown Marker ID  [%d]", stamps.names[i] ) : stampName );

            // Offset from the first stamp in microseconds; 2,500,000 ns after begin prints as
            // 2,500.
            long stampTimeInMicros = ( ( stamps.times[i] - stamps.nanosBegun() ) / nanosPerMicro );

            // Time is presented as the time since the BEGIN marker was called in microseconds and the
            // segment time is the time since the last marker was called in microseconds.
            long segmentTimeInMicros = ( i == 0 ? 0 : ( ( stamps.times[i] - stamps.times[i - 1] ) / nanosPerMicro ) );

            // Make the trailing END markers decrease the trailing indent
            indentLevel -= ( ( stampName.endsWith( "_SUBSYSTEM_END" ) || stampName.endsWith( "_End" ) ) ? 1 : 0 );
            // End rows are outdented before printing so they line up with their begin row. Depth 1
            // gives a length of 0, depth 2 gives the two characters "| ", and depth 3 gives "| !
            // ".
            int indentLength = ( indentLevel - 1 ) * 2;
            // The pattern is 40 characters long, which covers depths up to 21 (an indent length of
            // 40).
            String indentChars = ( indentLevel <= 0 ? "" : "| ! : | ! : | ! : | ! : | | | | | | | | ".substring( 0, indentLength ) );

            // Print the line
            if ( !bRecordThreadIdsAndNames ) {
                buf.append( String.format( logColumnFormat, stampTimeInMicros, segmentTimeInMicros, indentChars + stampName ) );
            } else {
                // Additional information about the TID
                long tid = stamps.tids[i];
                // The tids and tnms arrays are read only in this branch, where
                // bRecordThreadIdsAndNames is set.
                String tname = stamps.tnms[i];

                // Print thread ID and name
                buf.append( String.format( logColumnFormatWithTIDs, stampTimeInMicros, segmentTimeInMicros, indentChars + stampName, tid, tname ) );
            }

            // Make the beginning BEGIN markers increase the trailing indent
            indentLevel += ( ( stampName.endsWith( "_SUBSYSTEM_BEGIN" ) || stampName.endsWith( "_Begin" ) ) ? 1 : 0 );
        }

        return true;
    }

    /**
     * Append a listing of the running processes in a human-readable form.
     */
    private static void appendBackgroundProcessListing( StringBuffer buf ) {
        // The start time is taken before the try, so the finally block can report the listing's
        // duration even when the command fails.
        long start = System.currentTimeMillis();

        try {
            // Checked again because getHTMIConfigurationReport calls this method unconditionally.
            // With the flag off, only the completion-time line is appended.
            if ( bRecordBackgroundProcesses ) {
                // The platform was decided once at class load from the os.name property.
                String[] cmd = ( bOperatingSystemIsWindows ? windowsProcessListingCmd : linuxProcessListingCmd );

                // The joined string is only for display in the report; the array itself is what
                // gets executed.
                String cmdLine = StringUtils.join( cmd );
                buf.append( String.format( "    Process listing command:  [%s]\n", cmdLine ) );

                String output = executeCommandline( cmd );
                buf.append( output );
            }
        } catch ( Exception e ) {
            // The error message goes into the report and the full exception into the log. The
            // timing line is still added by finally.
            buf.append( "    Error:  " + e.getMessage() );
            logError( "appendBackgroundProcessListing()", e );
        } finally {
            long end = System.currentTimeMillis();
            buf.append( String.format( "\n    Process listing completed in %,d ms \n", end - start ) );
        }

    }

    /**
     * Return the results of executing a command.
     * <p>
     * 
     */
    private static String executeCommandline( final String[] cmd ) throws IOException, InterruptedException {
        StringBuffer buf = new StringBuffer( 2 * 1024 );

        // Each array element is one argument and no shell is involved, so shell syntax such as
        // pipes has no effect.
        ProcessBuilder pb = new ProcessBuilder( cmd );
        pb.redirectErrorStream();
        Process p = pb.start();

        // Only standard output is read, line by line, until the process closes it.
        BufferedReader input = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
        String line;
        while ( ( line = input.readLine() ) != null ) {
            // Each output line is indented by eight spaces to nest under the report heading.
            buf.append( "        " ).append( line ).append( '\n' );
        }

        input.close();
        return buf.toString();
    }

    /**
     * Return performance system incidents (timestamp overflow or mismatched begin/end) in printable form.
     * 
     */
    private static String getPerformanceSystemIncidentDetails( PerformanceThreadTimeStampList stamps ) {
        StringBuffer buf = new StringBuffer();

        // Show thread state info
        buf.append( String
                .format(
                        "    Thread Flags:  began=%b  ended=%b  index=%d    Error Flags:   errorFlag=%b  errorIndex=%d  errorString=%s", stamps.began,
                        stamps.ended, stamps.index, stamps.isErrorFlagSet(), stamps.getErrorEncounteredAtIndex(), stamps.getErrorReason() ) );

        // Show internal diagnostic data if any error was encountered
        if ( stamps.isErrorFlagSet() ) {
            // The diagnostic map is printed only once an error flag is set. HashMap iteration
            // order is undefined, so keys print in no particular order.
            HashMap<String, String> map = stamps.getInternalDiagnosticData();
            buf.append( "\n    Diagnostic Data: \n" );
            for ( String key : map.keySet() ) {
                buf.append( String.format( "\n          %20s  %s", key, map.get( key ) ) );
            }
        }
        return buf.toString();
    }

    private static String getMarkerTimingHistory( PerformanceThreadTimeStampList stamps ) {
        StringBuffer sb = new StringBuffer();
        // Reuses the log-entry table builder, so incident reports show the same timings layout as
        // HTMI events.
        appendMarkerTimingsTable( sb, stamps );
        return sb.toString();
    }

    private static String getAttachedSessionDataSummary( PerformanceThreadTimeStampList stamps ) {
        StringBuffer buf = new StringBuffer();
        appendAttachedSessionDataSummary( buf, stamps );
        return buf.toString();
    }

    private static String getPerformanceSystemIncidentsSummary( PerformanceThreadTimeStampList stamps ) {
        StringBuffer b = new StringBuffer();
        appendPerformanceSystemIncidents( b );
        return b.toString();
    }

    /**
     * Returns true if the marker passed in is one of the subsystem end markers
     * <p>
     * 
     */
    private static boolean isEndMarker( int marker ) {
        // Linear search over the three-element endMarkers array.
        return ArrayUtils.contains( endMarkers, marker );
    }

    /**
     * Attach Begin/End marker data to the performance stamps list (or dictionary)
     * <p>
     * 
     */
    private static void attachInternalBeginEndMarkerThreadData( PerformanceThreadTimeStampList stamps, String func ) {
        // The title combines the call kind, the stamp index and the current time in microseconds,
        // such as "Thread-End-7 {@5000}" for index 7 at 5,000,000 ns. A later entry at the same
        // index gets a different key unless the time is identical.
        String title = String.format( "Thread-%s-%d {@%d}", func, stamps.index, ( stamps.getCurrentTimeNs() / 1000 ) );
        String details = String.format( "[%d] %s", Thread.currentThread().getId(), Thread.currentThread().getName() );
        stamps.attachInternalDiagnosticData( title, details );
    }

    /**
     * Check to see if any of the individual API durations exceeded the specified thresholds.
     * <p>
     */
    private static boolean isAnyIndividualAPIDurationExceeded( PerformanceThreadTimeStampList stamps ) {

        // Durations stay at zero for APIs that never ran, and zero never reaches a positive limit;
        // a limit configured as 0 ms would make every zero duration count. The checks stop at the
        // first limit passed.
        if ( stamps.startSession_Duration >= maxStartSessionDurationInNanos )
            return true;
        else if ( stamps.getOffers_Duration >= maxGetOffersDurationInNanos )
            return true;
        else if ( stamps.postEvent_Duration >= maxPostEventDurationInNanos )
            return true;
        else if ( stamps.getProfile_Duration >= maxGetProfileDurationInNanos )
            return true;

        return false;
    }

    /**
     * Check for any of the APIs which have begin/end time pairings which should result in the elapsed time being stored.
     */
    private static void checkForIndividualAPIEndingsAndComputeDurations( int markerId, PerformanceThreadTimeStampList stamps ) {
        // Called right after the marker is stamped, so lastStampNanos() is this marker's time.
        // getOffers_Begin at 10,000,000 ns and getOffers_End at 760,000,000 ns store 750,000,000,
        // which meets the 750 ms default.
        switch ( markerId ) {
            /* getOffers */
            case InteractServiceWorker_getOffers_Begin:
                stamps.getOffers_Begin = stamps.lastStampNanos();
                break;
            case InteractServiceWorker_getOffers_End:
                // If an API runs twice in one request, the later begin overwrites the start and
                // the later end overwrites the duration, so only the last call is kept.
                stamps.getOffers_Duration = stamps.lastStampNanos() - stamps.getOffers_Begin;
                break;

            /* startSession */
            case InteractServiceWorker_startSession_Begin:
                stamps.startSession_Begin = stamps.lastStampNanos();
                break;
            case InteractServiceWorker_startSession_End:
                stamps.startSession_Duration = stamps.lastStampNanos() - stamps.startSession_Begin;
                break;

            /* getProfile */
            case InteractServiceWorker_getProfile_Begin:
                stamps.getProfile_Begin = stamps.lastStampNanos();
                break;
            case InteractServiceWorker_getProfile_End:
                stamps.getProfile_Duration = stamps.lastStampNanos() - stamps.getProfile_Begin;
                break;

            /* postEvent */
            case InteractServiceWorker_postEvent_Begin:
                stamps.postEvent_Begin = stamps.lastStampNanos();
                break;
            case InteractServiceWorker_postEvent_End:
                stamps.postEvent_Duration = stamps.lastStampNanos() - stamps.postEvent_Begin;
                break;
            default:
                break;
        }
    }

    /**
     * Attach the durations of all of the measured API times.
     * <p>
     */
    private static void attachAPITimingsData( PerformanceThreadTimeStampList stamps ) {

        // Only non-zero durations are attached, shown in whole milliseconds; 312,900,000 ns prints
        // as 312 ms.
        if ( stamps.startSession_Duration > 0 )
            stamps.attachData( "Durations.startSession", String.format( "%,d ms", stamps.startSession_Duration / nanosPerMilli ) );
        if ( stamps.getOffers_Duration > 0 )
            stamps.attachData( "Durations.getOffers", String.format( "%,d ms", stamps.getOffers_Duration / nanosPerMilli ) );
        if ( stamps.getProfile_Duration > 0 )
            stamps.attachData( "Durations.getProfile", String.format( "%,d ms", stamps.getProfile_Duration / nanosPerMilli ) );
        if ( stamps.postEvent_Duration > 0 )
            stamps.attachData( "Durations.postEvent", String.format( "%,d ms", stamps.postEvent_Duration / nanosPerMilli ) );
    }

    /**
     * Return true if the stamps index is not positive or is not less than the length of the array.
     * 
     */
    private static boolean stampIndexOutOfBounds( int markerId, PerformanceThreadTimeStampList stamps ) {
        // An index of zero also fails this test, as does any index at or past the array length.
        if ( stamps.index >= stamps.names.length || stamps.index <= 0 ) {
            // incrementAndGet returns the new total, which the diagnostics print alongside the
            // index and array length.
            long timestampOverflowIncidents = atomicTimestampOverflowIncidents.incrementAndGet();

            String diagnosticData = String
                    .format( "      markerId=%d  markerName=%s  threadName=%s\n"
                            + "    stampsIndex=%d  stampsLength=%d  MAX_TIMESTAMPS_PER_THREAD=%,d  maximumTimestampIndexEverReached=%,d  timestampOverflowIncidents=%,d",
                            markerId, getMarkerName( markerId ), Thread.currentThread().getName(), stamps.index, stamps.names.length,
                            MAX_TIMESTAMPS_PER_THREAD, PerformanceThreadTimeStampList.maximumTimestampIndexEverReached, timestampOverflowIncidents );

            // Logged on every call that overflows. Non-debug recordEx sets the error flag right
            // after, while debug mode restarts the list and can overflow again later.
            logPerformanceIncident( stamps, "Timestamps overflowed thread local storage.", diagnosticData );
            return true;
        }

        return false;
    }

    /**
     * Return true if the transaction has missed or is lacking the begun signal.
     * 
     */
    private static boolean lacksBegunFlag( int markerId, PerformanceThreadTimeStampList stamps ) {
        if ( !stamps.began ) {
            atomicTimestampLackingBeginningIncidents.incrementAndGet();

            String diagnosticData = String.format( "Notify development to add a Performance.begin() & " + "Performance.end() '" + "try/finally' "
                    + "block to the function near the base of this thread's " + "dump to resolve the issue.\n\n" + "markerId=%d  markerName=%s\n", markerId,
                    getMarkerName( markerId ) );

            // The incident's stack trace shows where the stray record() or end() was called from.
            logPerformanceIncident( stamps, "record() called on a thread without prior begin() call.  " + "Recording frozen for this thread until nect begin().",
                    diagnosticData );
            return true;
        }

        return false;
    }

    /**
     * Returns the current threads stack trace printed in a multi-line format prepended by the specified amount of white space.
     * <p>
     */
    public static String getStackTraceAsString() {
        // Skips the first two stack entries, prefixes each line with a tab and adds the thread
        // header.
        return getStackTraceAsString( 2, "\t", true );
    }

    /**
     * Returns the current thread's stack trace printed in a multi-line format prepended by the specified amount of white space.
     * <p>
     */
    public static String getStackTraceAsString( final int skipFirstNEntries, String indent, final boolean bWantThreadNameId ) {
        int i = 0;
        StringBuffer result = new StringBuffer();
        // A null indent falls back to a tab.
        indent = ( indent == null ? "\t" : indent );

        // Print the name and ID of the thread
        if ( bWantThreadNameId ) {
            result.append( String.format( "%sStacktrace for thread - [%d] %s", indent, Thread.currentThread().getId(), Thread.currentThread().getName() ) );
        }

        // Print the stack trace entries
        for ( StackTraceElement ste : Thread.currentThread().getStackTrace() ) {
            // Counting starts at 1, so skipFirstNEntries = 2 omits elements 0 and 1 and prints
            // from element 2 onward.
            if ( ++i > skipFirstNEntries ) {
                result.append( indent + ste );
                result.append( "\n" );
            }
        }
        return result.toString();
    }

    /**
     * Initializes the Java garbage collection recording objects based on the type of JVM present.
     * <p>
     * 
     */
    private static void initializeGarbageCollectionRecording() {

        // Get all of the garbage collection management beans
        for ( Object gcManagementBean : ManagementFactory.getGarbageCollectorMXBeans() ) {
            // Builds a comma-separated list, adding the separator only after the first name.
            gcManagementBeanTypesAvailable = gcManagementBeanTypesAvailable + ( "".equals( gcManagementBeanTypesAvailable ) ? "" : ", " )
                    + gcManagementBean.getClass().getCanonicalName();
        }

        // Use the first garbage collector management bean for measuring and tracking GC info
        for ( Object gcManagementBean : ManagementFactory.getGarbageCollectorMXBeans() ) {
            // The list's element type is GarbageCollectorMXBean, so this picks the first bean
            // whenever the list is non-empty; only that one collector is sampled.
            if ( gcManagementBean instanceof GarbageCollectorMXBean ) {
                javaGCBean = (GarbageCollectorMXBean) gcManagementBean;
                gcManagementBeanTypeInUse = gcManagementBean.getClass().getCanonicalName();
                break;
            }
        }
    }

    /**
     * Record or the difference between garbage collection statistics using the objects determined by the initialize() method earlier.
     * 
     */
    private static void recordGarbageCollectionInfo( PerformanceThreadTimeStampList stamps, boolean bStartOfRequest ) {

        // If a garbage collector management bean was found, record stats
        if ( javaGCBean != null ) {
            GarbageCollectorMXBean gc = javaGCBean;

            if ( bStartOfRequest ) {
                // Baseline only; nothing is attached at the start of a request.
                stamps.garbageCollectionsAtStartOfRequest = gc.getCollectionCount();
                stamps.garbageCollectionMsAtStartOfRequest = gc.getCollectionTime();
            } else {
                // Compute the total gc's during the software request
                stamps.garbageCollectionsDuringRequest = ( gc.getCollectionCount() - stamps.garbageCollectionsAtStartOfRequest );
                boolean bGarbageCollectionOccuredDuringRequest = ( stamps.garbageCollectionsDuringRequest > 0 );
                if ( bGarbageCollectionOccuredDuringRequest ) {
                    // Collection time is read only when the count rose. A count of 12 at begin and
                    // 15 at end gives 3 collections, and times of 480 ms then 530 ms give 50 ms;
                    // both are attached under GC.DuringRequest.
                    stamps.garbageCollectionMsDuringRequest = ( gc.getCollectionTime() - stamps.garbageCollectionMsAtStartOfRequest );

                    // Add to attached data
                    stamps.attachData( "GC.DuringRequest.Count", stamps.garbageCollectionsDuringRequest );
                    stamps.attachData( "GC.DuringRequest.TotalMs", stamps.garbageCollectionMsDuringRequest );
                }
            }
        }
    }

    // Indicate in the log whether the interact thread stats are enabled or disabled
    private static void logPerformanceMonitoringConfiguration() {
        // Raises this logger to INFO when info is off, so the info-level HTMI events written by
        // logEvent can reach the log.
        if ( !log.isInfoEnabled() ) {
            log.setLevel( LogLevel.INFO );
        }

        // Initial interact thread monitoring status
        StringBuffer buf = new StringBuffer();
        buf.append( "Interact High-performance Thread Monitoring Instrumentation (HTMI) Configuration\n" );

        // Appends to the buffer the following four lines
        //
        //    HTMI System Enablement Status:            ENABLED
        //    HTMI Log4J Logging Configuration Level:   log4j.logger.com.pridaria.interact.htmi.Performance=INFO
        //    HTMI Garbage Collector MBeans Available:  ...
        //    HTMI Garbage Collector Being Monitored:   ...
        appendConfigurationSummary( buf );

        // Paragraph returns
        buf.append( "\n\n" );

        // Print ordered table of name/value pairs
        appendJVMParameterConfiguration( buf );

        // Writes the above as a single log entry to the log
        logInfo( buf.toString() );
    }

    private static void appendJVMParameterConfiguration( StringBuffer buf ) {
        // Print header
        buf.append( String.format( logSettingsColumnHeaderFormat, "Commandline Value", "Operating Value", "JVM Parameter Name" ) );

        // Print this service's configuration values
        dumpJvmParameters( buf, getJvmParameters() );
        // The second map comes from ThreadDumpCountdown and is printed in the same three-column
        // layout.
        dumpJvmParameters( buf, ThreadDumpCountdown.getJvmParameters() );
        dumpDynamicallyInstrumentedPerformanceMarkers( buf );
    }

    /**
     * Returns a report of HTMI's configuration, incidents, JVM parameters and background processes.
     */
    public static String getHTMIConfigurationReport() {
        // Assembled on demand, not at logging time. It includes the process listing only when
        // background process recording is on.
        StringBuffer buf = new StringBuffer();
        appendConfigurationSummary( buf );
        buf.append( "\n\n" );
        appendJVMParameterConfiguration( buf );
        buf.append( "\n" );
        appendPerformanceSystemIncidents( buf );
        buf.append( "\n" );
        buf.append( Diagnostics.getJVMParametersCategorized() );
        buf.append( "\n" );
        appendBackgroundProcessListing( buf );
        return buf.toString();
    }

    // In-depth list of HTMI's configuration and settings
    private static void appendConfigurationSummary( StringBuffer buf ) {

        // HTMI enabled
        buf.append( "\n    HTMI System Enablement Status:            " + ( bPerformanceMonitoringEnabled ? "ENABLED" : "DISABLED" ) );

        // Log4J logging level
        buf.append( "\n    HTMI Log4J Logging Configuration Level:   " + "log4j.logger." + Performance.class.getCanonicalName() + "="
                + log.getLevel() );

        // Print the available garbage collector management beans
        buf.append( "\n    HTMI Garbage Collector MBeans Available:  " + gcManagementBeanTypesAvailable + "" );
        buf.append( "\n    HTMI Garbage Collector Being Monitored:   " + gcManagementBeanTypeInUse );
    }

    private static String getJVMParameterConfiguration() {
        StringBuffer buf = new StringBuffer();
        appendJVMParameterConfiguration( buf );
        return buf.toString();
    }

    private static LinkedHashMap<String, Object> getJvmParameters() {
        // Insertion order fixes the printed row order of the parameters.
        LinkedHashMap<String, Object> jvmParameters = new LinkedHashMap<String, Object>();

        // When monitoring is disabled, only the enabled flag is listed.
        if ( bPerformanceMonitoringEnabled ) {
            jvmParameters.put( "Interact.HTMI.Enabled", bPerformanceMonitoringEnabled );
            // Limits are shown in milliseconds by dividing the stored nanoseconds back, so
            // 1,500,000,000 becomes 1500.
            jvmParameters.put( "Interact.HTMI.MaxRequestDurationInMs", ( maxRequestDurationInNanos / nanosPerMilli ) );
            // The keys "", " " and "  " are distinct map keys. dumpJvmParameters trims each to
            // empty and prints it as a blank separator row.
            jvmParameters.put( "", "" );
            jvmParameters.put( "Interact.HTMI.Debug", bDebugMode );
            jvmParameters.put( "Interact.HTMI.ForceLoggingOfAllRequests", bForceLoggingOfAllRequests );
            jvmParameters.put( "Interact.HTMI.RecordBackgroundProcesses", bRecordBackgroundProcesses );
            jvmParameters.put( "Interact.HTMI.RecordGarbageCollections", bRecordGarbageCollections );
            jvmParameters.put( "Interact.HTMI.RecordThreadIdsAndNames", bRecordThreadIdsAndNames );
            jvmParameters.put( "Interact.HTMI.MaxTimeStampsPerThread", MAX_TIMESTAMPS_PER_THREAD );
            jvmParameters.put( "Interact.HTMI.TolerateMultipleSubsystemsPerThread", bTolerateMultipleSubsystemsPerThread );

            jvmParameters.put( " ", "" );

            jvmParameters.put( "Interact.HTMI.RecordIndividualAPIs", bRecordIndividualAPIs );
            jvmParameters.put( "Interact.HTMI.MaxStartSessionDurationInMs", ( maxStartSessionDurationInNanos / nanosPerMilli ) );
            jvmParameters.put( "Interact.HTMI.MaxGetOffersDurationInMs", ( maxGetOffersDurationInNanos / nanosPerMilli ) );
            jvmParameters.put( "Interact.HTMI.MaxGetProfileDurationInMs", ( maxGetProfileDurationInNanos / nanosPerMilli ) );
            jvmParameters.put( "Interact.HTMI.MaxPostEventDurationInMs", ( maxPostEventDurationInNanos / nanosPerMilli ) );

            jvmParameters.put( "  ", "" );

            jvmParameters.put( "Interact.HTMI.UseMillisecondTimers", bUseMillisecondTimers );
            jvmParameters.put( "Interact.HTMI.LogErrorsEveryNthTime", logErrorsEveryNthTime );
        } else {
            jvmParameters.put( "Interact.HTMI.Enabled", bPerformanceMonitoringEnabled );
        }
        return jvmParameters;
    }

    private static void dumpJvmParameters( StringBuffer buf, LinkedHashMap<String, Object> jvmParameters ) {
        // Log a visual break
        buf.append( "\n" );

        // Print the items row by row
        for ( String key : jvmParameters.keySet() ) {
            // The first column is the raw property as given on the command line, empty if unset;
            // the second is the value in effect. With -DInteract.HTMI.MaxRequestDurationInMs=2000
            // both show 2000; with it unset, the first is blank and the second shows 1500.
            Object value = jvmParameters.get( key );

            // Print a separator if this key is an empty string
            if ( "".equalsIgnoreCase( key.trim() ) ) {
                // Blank row for separator keys; no system property is looked up for them.
                buf.append( String.format( logSettingsColumnFormat, "", "", "" ) );
                continue;
            }

            // Print the key, name and value
            buf.append( String.format( logSettingsColumnFormat, ( System.getProperty( key ) == null ? "" : System.getProperty( key ) ), "" + value, key ) );
        }
    }

    private static void populateMarkerNameHashmap() {
        // Seeded first so ID 0 has a name, but any public static final int found below with the
        // value 0 replaces it.
        markerIdsToNames.put( 0, "Unknown Code Marker [0]" );

        // Use reflection to add all public static finals to the hashmap
        Class<?> objClass = Performance.class;
        // getFields returns public fields only, so private constants such as
        // SUBSYSTEM_BEGIN_END_OFFSET never become marker names.
        Field fields[] = objClass.getFields();

        int publicStaticFinalIntModifierFlags = Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC;
        for ( Field field : fields ) {
            try {

                // Get name and ID
                String name = field.getName();
                int modifiers = field.getModifiers();
                // An exact match excludes public static fields that are not final, such as
                // MAX_TIMESTAMPS_PER_THREAD.
                boolean bIsPublicStaticFinalMember = ( modifiers == publicStaticFinalIntModifierFlags );
                // Compares the type's printed name with "int", so Integer or long constants are
                // skipped.
                boolean bIsInteger = field.getType().toString().equals( "int" );
                if ( bIsPublicStaticFinalMember ) {
                    if ( bIsInteger ) {
                        // For a static field, the argument to getInt is ignored. Two fields with
                        // the same value keep only one name, whichever is visited last.
                        int value = field.getInt( objClass );

                        // Add to hashmap
                        markerIdsToNames.put( value, name );
                    }
                }
            } catch ( Exception e ) {
                // A field that cannot be read is logged and skipped, and the remaining fields are
                // still registered.
                logError( "Performance:  Error parsing field '" + field.toString() + "' for performance marker hashmap.", e );
            }
        }

        // Populate additional markers
        populateAdditionalRuntimePerformanceMarkers();
    }

    /**
     * Registers nothing, so the only names known at runtime are the reflected fields and the
     * placeholder for 0.
     */
    private static void populateAdditionalRuntimePerformanceMarkers() {
        // No additional runtime markers are registered
    }

    // Add the markers dynamically configured at runtime to the log
    private static void dumpDynamicallyInstrumentedPerformanceMarkers( StringBuffer buf ) {
        // Prints nothing at all, not even the header, when no runtime markers are present.
        if ( additionalRuntimeMarkers.size() > 0 ) {
            buf.append( String.format( runtimeMarkersColumnHeaderFormat, "ID", "HTMI Agent Performance Marker Name" ) );

            // HashMap key order is unspecified, so IDs are not printed in sorted order.
            for ( Integer id : additionalRuntimeMarkers.keySet() ) {
                buf.append( String.format( runtimeMarkersColumnFormat, id, additionalRuntimeMarkers.get( id ) ) );
            }
        }
    }
}
