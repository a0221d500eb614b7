package com.pridaria.interact.flowchart.testrun;

import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.campaign.core.utils.ExceptionUtil;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartEngine;
import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.FlowchartUtil;
import com.pridaria.interact.flowchart.IResultNotification;
import com.pridaria.interact.flowchart.ProcessMonitor;
import com.pridaria.interact.flowchart.RunStat;
import com.pridaria.interact.flowchart.dataaccess.BaseTableContents;
import com.pridaria.interact.flowchart.dataaccess.ICachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IFlowchartDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRowIterator;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.processbox.InteractionProcessBox;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.SessionDataUtils;
import com.pridaria.interact.session.profiledataservice.DatabaseProfileDataService;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceContainer;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Command to run testRun for a deployed flowchart
 */
public class TestRunFlowchartCommand implements IResultNotification, Runnable {

   /**
    * Logger
    */
   private final InteractLogger logger = InteractLogger.getLogger(TestRunFlowchartCommand.class);

   /**
    * Flowchart that will be launched in test run
    */
   private final String flowchartXML;

   /**
    * IC ID of the deployed flowchart
    */
   private final long icID;

   /**
    * The audience level on which the flowchart is run
    */
   private final String audienceLevelName;

   /**
    * unique id for the test run
    */
   private final String testRunID;

   /**
    * the deployment cache that contains the deployed flowchart
    */
   private final DeploymentCache deploymentCache;

   /**
    * The user locale who triggered the test run
    */
   private final Locale userLocale;

   /**
    * The latch for the completion of test run for each row
    */
   private CountDownLatch completionGate;

   /**
    * any exception occurred in the test run for an individual row
    */
   private SystemException runException;

   /**
    * The segmentation result output table
    */
   private Table segmentationOutputTable;

   /**
    * The attribute result output table
    */
   private Table attributeOutputTable;

   /**
    * The cell counts result output table
    */
   private Table cellCountOutputTable;

   /**
    * The run error output table
    */
   private Table runErrorOutputTable;

   /**
    * Flowchart database access.
    */
   private IFlowchartDBAccess flowchartDBAccess;

   /**
    * DB access to the profile tables
    */
   private IRuntimeDBAccess runtimeDBAccess;

   /**
    * Info of the input table
    */
   private BaseTableInfo inputTableInfo;

   /**
    * the thread on which the test run commanded is executed
    */
   private Thread commandThread;

   /**
    * The limit on the number of rows to run in the test Run for a flowchart
    */
   public static ThreadLocal<Integer> testRunRowLimit = new ThreadLocal<Integer>();

   /**
    * Constructor of the test run command
    *
    * @param flowchartXML deployed flowchart XML that will be used to launch the test run
    * @param icID IC ID of the flowchart
    * @param audienceLevelName the audience level on which the flowchart is run
    * @param testRunID unique id for the test run
    * @param deploymentCache the deployment cache that contains the deployed flowchart
    * @param userLocale The user locale who triggered the test run
    */
   public TestRunFlowchartCommand(String flowchartXML, long icID, String audienceLevelName, String testRunID,
                                  DeploymentCache deploymentCache, Locale userLocale) {
      this.flowchartXML = flowchartXML;
      this.icID = icID;
      this.audienceLevelName = audienceLevelName;
      this.deploymentCache = deploymentCache;
      this.testRunID = testRunID;
      this.runException = null;
      this.userLocale = userLocale;
      // The thread is created here but not started; execute starts it, and it can be started only
      // once, so each command runs a single time.
      commandThread = new Thread(this);
   }

   /**
    * start the test run command in a separate thread
    */
   public void execute() {
      commandThread.start();
   }

   /**
    * Interrupt the test run that has been commanded by this object
    */
   public void interrupt() {
      commandThread.interrupt();
   }

   /**
    * Callback to receive result of each row in the test run
    *
    * @param result result of the test run for a particular row in the audience table
    */
   @Override
   public void notify(FlowchartResult result) {
      try {
         // update status of the test run for the row
         RunStat stat = ProcessMonitor.getInstance().updateResult(testRunID, result);
         // write the row result into the test run output tables
         flowchartDBAccess.updateOutputTables(
               segmentationOutputTable, attributeOutputTable, cellCountOutputTable, runErrorOutputTable,
               inputTableInfo, result, stat);
      } catch (SystemException e) {
         runException = e;
      } catch (Exception e) {
         runException = new SystemException(InteractErrorCode.FLOWCHART_TEST_RUN_UPDATE_OUTPUT_FAILED,
                                            (Integer) result.getExecutionObject(), e.getMessage());
      }
      // The countDown runs after both catch blocks so the waiting loop in run is always released,
      // even when the output update fails; the failure is handed back through runException instead
      // of being thrown here.
      completionGate.countDown();
   }

   /**
    * run the flowchart in test run against each row of the audience table
    */
   @Override
   public void run() {

      // The cache registered for this IC before the run is saved so the finally block can put it
      // back; if there was none, the test cache is removed rather than left in place.
      final DeploymentCache originalDeploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(icID);
      // update deployment cache with the one containing original flowchart
      DeploymentCacheManager.getInstance().addDeploymentCache(icID, deploymentCache);
      try {

         Flowchart flowchart;
         try {
            // create unique flowchart object instance
            flowchart = FlowchartUtil.createFlowchart(flowchartXML, deploymentCache, icID, userLocale);
            flowchart.validate();
         } catch (SystemException se) {
            logger.error("Test Run Error [run id=" + testRunID + "]: " + ExceptionUtil.getStackTrace(se));
            ProcessMonitor.getInstance().runFailed(
                  this.testRunID, se.getLocalizedMessage(userLocale),
                  se.getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale),
                  se.getErrorCodeEnum().getErrorCode());
            return;

         }
         ProcessMonitor.getInstance().runStarted(this.testRunID);
         // get the input table name for the flowchart
         String inputTableName = flowchart.getGlobalEvalContext().getInteractionTableName();

         // get flowchart and runtime database access
         flowchartDBAccess = flowchart.getGlobalEvalContext().getFlowchartDBAccess();
         runtimeDBAccess = flowchart.getGlobalEvalContext().getRuntimeDBAccess();

         // get info of the input table
         TableInfo tableInfo = runtimeDBAccess.getMappedTable(inputTableName);
         // The instanceof test alone would reject null, so the null check adds nothing; any table
         // that is not a base table fails the run with INVALID_TABLE_NAME.
         if (tableInfo == null || !(tableInfo instanceof BaseTableInfo)) {
            throw new DataAccessException(InteractErrorCode.INVALID_TABLE_NAME, inputTableName);
         }
         this.inputTableInfo = (BaseTableInfo) tableInfo;

         // drop and recreate the test run output tables
         List<Table> outputTables = flowchartDBAccess.dropAndCreateTestRunOutputTables(flowchart, this.inputTableInfo);
         // Callers of dropAndCreateTestRunOutputTables rely on the list order segmentation,
         // attribute, cell count, run error; notify passes them on in that same order.
         this.segmentationOutputTable = outputTables.get(0);
         this.attributeOutputTable = outputTables.get(1);
         this.cellCountOutputTable = outputTables.get(2); 
         this.runErrorOutputTable = outputTables.get(3);
         // create the final output tables to store the merged test run result
         flowchartDBAccess.createOutputTables(flowchart);

         // get the entire contents of the input table
         List<String> availableTables = new ArrayList<String>(1);
         availableTables.add(inputTableName);

         // get the audience id to logical column mapping of the input table
         Map<String, String> fieldIdToAudienceIDMap = new HashMap<String, String>();
         // The map is keyed by lowercased logical column name so those keys match the row value
         // map returned by the iterator; a null logical name is stored under a null key.
         for (String audienceId : this.inputTableInfo.getAudienceIDToLogicalFieldMap()
               .keySet()) {
            String logicalColumnName = this.inputTableInfo.getAudienceIDToLogicalFieldMap()
                  .get(audienceId);
            logicalColumnName = logicalColumnName != null ? logicalColumnName.toLowerCase() : null;
            fieldIdToAudienceIDMap.put(logicalColumnName, audienceId);
         }
         Set<String> audienceFieldIds = fieldIdToAudienceIDMap.keySet();

         // get the row limits for the test run
         InteractionProcessBox rootProcessBox = (InteractionProcessBox) flowchart.getRootProcessBox();
         boolean selectAllRecords = rootProcessBox.isSelectAllRecords();
         long maxNumberOfRecords = rootProcessBox.getMaxNumberOfRecords();
         int numberOfTestedRecords = 0;
         IRowIterator it = null;
         // find the audience level for the audience table to get unique id names
         DepAudienceLevel audienceLevel = deploymentCache.getAudienceLevel(audienceLevelName);

         // set the row limit for the test run
         testRunRowLimit.set(selectAllRecords ? 0 : (int) maxNumberOfRecords);
         try {
            it = flowchartDBAccess.getRowValueIterator(
                  inputTableInfo.getColumnInfoMap().keySet(), availableTables, false, audienceLevel);
         } catch (SystemException se) {
            logger.error("Test Run Error [run id=" + testRunID + "]: " + ExceptionUtil.getStackTrace(se));
            ProcessMonitor.getInstance().runFailed(
                  this.testRunID, se.getLocalizedMessage(userLocale),
                  se.getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale),
                  se.getErrorCodeEnum().getErrorCode());
            // The iterator is still null here, because the assignment did not finish when
            // getRowValueIterator threw, so this close never runs.
            if (it != null) {
               it.closeIterator();
            }
            return;
         }
         Map<String, Object> rowValue = null;
         // iterate through each row and call flowchart engine's run to run the test run flowchart
         try {
            // The limit is checked only after a row is read, and the counter is pre-incremented,
            // so with a limit of 3 the fourth row is fetched but not run; numberOfTestedRecords
            // then becomes 4, which is also the row number passed to the engine. When
            // selectAllRecords is true the count still advances but the limit is ignored.
            while (((rowValue = it.getNext()) != null)
                  && (++numberOfTestedRecords <= maxNumberOfRecords || selectAllRecords)) {
               IRuntimeDBAccess runtimeDBAccess = flowchart.getGlobalEvalContext().getRuntimeDBAccess();
               // create audience id
               IAudienceID audienceId = createAudienceId(fieldIdToAudienceIDMap, audienceFieldIds, rowValue);
               if (logger.isDebugEnabled()) {
                  logger.debug("Processing test run for audienceId:" + audienceId);
               }
               // construct session data
               IInteractSessionData sessionData = createSessionData(
                     audienceFieldIds, rowValue, runtimeDBAccess, audienceId);
               try {
                  // initialize completion gate for each row
                  completionGate = new CountDownLatch(1);
                  FlowchartEngine.getInstance().run(
                        flowchart, audienceId, sessionData, false, true, this, numberOfTestedRecords);

                  // wait for result
                  completionGate.await();
               } catch (InterruptedException e) {
                  logger.error("Test Run Error [run id=" + testRunID +
                                "] at row [" + numberOfTestedRecords + "]: " + ExceptionUtil.getStackTrace(e));
                  throw new SystemException(
                        InteractErrorCode.FLOWCHART_TEST_RUN_FAILED, numberOfTestedRecords, e.getMessage());
               }
               // Errors from notify are raised on this thread only after await returns, which
               // stops the test run at the first row whose results could not be written.
               if (runException != null) {
                  logger.error("Test Run Error [run id=" + testRunID +
                                "] at row [" + numberOfTestedRecords + "]: " + ExceptionUtil.getStackTrace(runException));
                  throw runException;
               }
            }
         } catch (Exception e) {
            // The exception is rethrown unchanged so the outer handlers report it, while the
            // finally block still closes the iterator.
            throw e;
         } finally {
            it.closeIterator();
         }
         ProcessMonitor.getInstance().runFinished(this.testRunID);
      } catch (SystemException se) {
         logger.error("Error occurred while running test run [run id=" + testRunID +
                       "]: " + ExceptionUtil.getStackTrace(se));
         try {
            ProcessMonitor.getInstance().runFailed(
                  this.testRunID, se.getLocalizedMessage(userLocale),
                  se.getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale),
                  se.getErrorCodeEnum().getErrorCode());
         } catch (SystemException ex) { //Ignore this exception and report the original one
         }
      } catch (Exception e) {
         logger.error("Error occurred while running test run [run id=" + testRunID +
                       "]: " + ExceptionUtil.getStackTrace(e));
         // Exceptions other than SystemException are wrapped under the generic error code with the
         // run id, so runFailed always gets a localized message and an error code.
         this.runException = new SystemException(
               InteractErrorCode.FLOWCHART_TEST_RUN_FAILED_GENERIC, this.testRunID, e.getMessage());
         try {
            ProcessMonitor.getInstance().runFailed(
                  this.testRunID, runException.getLocalizedMessage(userLocale),
                  runException.getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale),
                  runException.getErrorCodeEnum().getErrorCode());
         } catch (SystemException ex) { //Ignore this exception and report the original one
         }
      } finally {
         // This restore runs on every exit path, including the early returns after a creation or
         // iterator failure, so a failed test run does not leave the test cache registered for the
         // IC.
         if (originalDeploymentCache == null) {
            DeploymentCacheManager.getInstance().removeDeploymentCache(icID);
         } else {
            DeploymentCacheManager.getInstance().addDeploymentCache(icID, originalDeploymentCache);
         }
      }
   }

   /**
    * create an audience id from a set of column names of the audience and the row value map
    *
    * @param fieldIdToAudienceIDMap map of logical column name to audience id of the column
    * @param audienceFieldIds set of column names of the audience
    * @param rowValue row value map
    * @return audience id constructed from the inputs
    */
   private IAudienceID createAudienceId(Map<String, String> fieldIdToAudienceIDMap,
                                        Set<String> audienceFieldIds,
                                        Map<String, Object> rowValue) {

      // get the composite name value pairs for the unique audience keys
      Map<String, Object> compValues = new HashMap<String, Object>(audienceFieldIds.size());
      // Only the audience key columns go into the composite id; a key missing from the row is
      // added with a null value.
      for (String fld : audienceFieldIds) {
         compValues.put(fieldIdToAudienceIDMap.get(fld), rowValue.get(fld));
      }
      NameValuePair[] nvps = NVPUtil.convertMapToNVP(compValues);

      // create audience id
      AudienceIdV2 audienceId = AudienceIdV2.create(audienceLevelName, nvps);
      return audienceId;
   }

   /**
    * create the session data from the row values in the input audience table
    *
    * @param audienceFieldIds set of column names of the audience
    * @param rowValue row value for an audience for the flowchart being run in test run
    * @param runtimeDBAccess database access to input database
    * @param audienceId audience id from the combination of unique key values
    * @return session data map
    * @throws SystemException when error occurs in retrieving profile data
    */
   private IInteractSessionData createSessionData(Set<String> audienceFieldIds,
                                                  Map<String, Object> rowValue,
                                                  IRuntimeDBAccess runtimeDBAccess,
                                                  IAudienceID audienceId) throws SystemException {

      // create empty session data map
      InteractSessionData sessionData = new InteractSessionData();

      // set audience id in the session data
      sessionData.setAudienceId(audienceId);

      // set IC ID
      sessionData.setValue("UACIInteractiveChannelID", Double.valueOf(icID));

      // With a cached runtime access the profile is loaded from the database for the audience id,
      // and the row values themselves are not copied into the session.
      if (runtimeDBAccess instanceof ICachedRuntimeDBAccess) {
         // initialize the profile hierarchy for the audience
         BaseTableContents tableContents
               = ((ICachedRuntimeDBAccess) runtimeDBAccess)
                                             .initializeProfileHierarchy(audienceId);

         // Initialize profile data from database
         ISessionDataRootNode dbData =
               SessionDataUtils.createRootNode(tableContents.getTableInfo().getLogicalName());
         DatabaseProfileDataService
               .createSessionData("", audienceId, dbData, tableContents);

         // add in the session data
         ProfileDataServiceContainer dbDataContainer
               = new ProfileDataServiceContainer("Database", 100);
         // set the session data
         sessionData.addDataFromDataSource(dbDataContainer, dbData);
         sessionData.setProfileTableName(tableContents.getTableInfo().getLogicalName());
      } else {
         // copy the row directly if not using a database access
         for (Map.Entry<String, Object> entry : rowValue.entrySet()) {
            String column = entry.getKey();
            Object value = entry.getValue();

            // read the attribute values and set in the session data
            if (!audienceFieldIds.contains(column)) {
               sessionData.setValue(column, value);
            }
         }

      }
      return sessionData;
   }
}
