/*
 * Runs every add-new-configuration step of the upgrade in one pass. execute creates each class in
 * the tasks array by reflection and skips any that is not a BaseConfigurationTask. It calls
 * addConfiguration on the rest in array order, logging localized start and completion messages
 * from the Misc bundle. The first exception ends the loop, so later steps do not run, and the
 * returned status becomes error.
 */
package com.pridaria.interact.tools.upgrade;

import com.pridaria.migration.common.AbortException;
import com.pridaria.migration.common.AbstractCommand;
import com.pridaria.migration.common.MigLogger;
import com.pridaria.migration.common.TaskStatus;
import com.pridaria.migration.utils.DisplayMessage;

import java.util.ResourceBundle;

import org.apache.log4j.Level;

/**
 * Bootstrapping task for all "add new features" migration steps.
 */
public class AddNewConfigurationTask extends AbstractCommand {

    private static MigLogger _logger = MigLogger.getLogger(AddNewConfigurationTask.class);

    static {
        _logger.setResourceBundle(ResourceBundle.getBundle("Misc"));
    }

    private final Class[] tasks = {
        AddOffersBySQLNodeTask.class,
        AddProfileDataServiceNodesTask.class,
        AddEventPatternConfigurationTask.class,
        UpdateCacheManagementConfigurationTask.class,
        MiscellaneousConfigurationTask.class,
        AddTriggeredMessageNodesTask.class,
        AddActivityOrchestratorNodesTask.class,
        UpdateMonitoringNodesTask.class,
        MiscAudienceLevelConfigurationTask.class
    };

    public int getID() {
        return (1009);
    }

    public TaskStatus execute() throws AbortException {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus._stageID = 10;
        taskStatus._taskID = getID();
        taskStatus._status = "Success";

        String taskName = this.getClass().getSimpleName();
        String stepName = null;
        try {
            _logger.setResourceBundle(ResourceBundle.getBundle("Misc"));
            DisplayMessage.printInfo(ResourceBundle.getBundle("Misc").getString(taskName));

            for (Class klazz : tasks) {
                Object obj = klazz.newInstance();
                if (!(obj instanceof BaseConfigurationTask)) {
                    _logger.error(klazz.getName() + " is not a valid type for adding new configuration settings - skipped");
                    continue;
                }
                stepName = klazz.getSimpleName();

                BaseConfigurationTask configTask = (BaseConfigurationTask)obj;
                // If a step's getID is negative, the status ID stays at 1009. Otherwise the step's
                // own ID is shown while it runs, for example 1013 for the event pattern step.
                if (configTask.getID() >= 0) {
                    taskStatus._taskID = configTask.getID();
                }

                _logger.l7dlog(Level.INFO, stepName, null);
                configTask.addConfiguration();
                _logger.l7dlog(Level.INFO, stepName+"Complete", null);
                
                // This line is not reached when addConfiguration throws. An error status therefore
                // keeps the failing step's ID, for example 1008 if the offers step fails.
                taskStatus._taskID = getID(); // reset to parent
            }

        } catch (Exception e) {
            taskStatus._status = "error";
            // If no step has been named yet, for example when the banner text lookup fails, the
            // error key falls back to this class's simple name.
            _logger.l7dlog(Level.ERROR, (stepName==null ? taskName : stepName) + " Error", e);
        }
        return (taskStatus);
    }
}
