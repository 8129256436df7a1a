/*
 * Raises an exception from a failed Spark job run, using error.json from the Spark local run dir
 * when a Spark context is present, and the given directory otherwise.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.spark.SparkJobHelper;

import java.io.File;

public class SparkJobExecutionResultHandler extends JobExecutionResultHandler {

    /**
     * May be null, in which case error.json is looked up in the directory argument.
     */
    protected final SparkJobHelper.SparkJobContext sparkContext;

    public SparkJobExecutionResultHandler(SparkJobHelper.SparkJobContext sparkContext) {
        this.sparkContext = sparkContext;
    }

    /**
     * @param directory         where error.json is looked up when there is no Spark context;
     *                          otherwise the Spark local run dir is used
     */
    @Override
    public void throwFromErrorFileOrLogs(File directory, String languageInfo, CodeBasedThingHelper.ExecutionResult result, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        // A zero exit code is replaced with doubleCheckRunStarted's result, so a nonzero value
        // there is handled as a failure.
        if (result.returnValue == 0 && sparkContext != null) {
            result.returnValue = sparkContext.doubleCheckRunStarted();
        }
        if (result.returnValue != 0) {
            File errorFile = sparkContext == null ? new File(directory, "error.json") : new File(sparkContext.getLocalRunDir(), "error.json");
            // The error file is tried first; if that does not throw, the log output is scanned for
            // name resolution errors.
            throwFromErrorFileIfPossible(errorFile, languageInfo, codeProvider);
            throwFromRemoteNameResolutionErrorInLogs(result.logOutputFile);
        }
    }

}
