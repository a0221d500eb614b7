package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.logging.InteractLogger;

import java.io.IOException;

/**
 *
 * Util class for running external scripts.
 *
 */
public class ExternalScriptRunner {

    private static final InteractLogger logger = InteractLogger.getLogger(ExternalScriptRunner.class);

    /**
     * This method runs the command line built from the specified arguments.
     * 
     * @param script the script name (not used to build the command line)
     * @param scriptArguments the command line, one element per argument
     */
    public static void runCompletionScript(String script, Object[] scriptArguments) {
        // The script argument is not used; the first array element is the program run.
        Runtime runtime = Runtime.getRuntime();
        String[] cmdArray = new String[scriptArguments.length];
        int index = 0;
        for (Object arg : scriptArguments) {
            // A null element would throw NullPointerException here, before anything is logged.
            cmdArray[index] = arg.toString();
            index++;
        }

        // Prepare information to log
        StringBuilder logMessage = new StringBuilder("Executing script: ");
        for (String cmd : cmdArray) {
            logMessage.append(cmd + " ");
        }

        logger.info(logMessage.toString());

        try {
            // The process starts and is not waited for; its exit code and output are never read.
            runtime.exec(cmdArray);
        } catch (IOException e) {
            logger.error("Error occurred while running script", e);
        }
    }
}
