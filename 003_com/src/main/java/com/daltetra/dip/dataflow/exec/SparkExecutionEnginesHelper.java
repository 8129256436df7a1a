/*
 * Prepares the code environment for a Spark job according to its run mode. Plain Spark needs
 * nothing; PySpark and SparkR delegate to CodeEnvResolutionService with the project key given at
 * construction. One method edits a spark-submit command in place, and the other fills an
 * environment stash and job conf and returns a reference to the code environment used. Instances
 * autowire themselves in the constructor, so they can be created with new outside the container.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helpers to set up code environments for Spark engines
 */
public class SparkExecutionEnginesHelper {

    /**
     * Passed to every code environment resolution call.
     */
    private final String projectKey;

    @Autowired protected JobAuthCtxService authCtxService;
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    public SparkExecutionEnginesHelper(String projectKey) {
        // Injects the autowired fields into this instance so the services are usable even though
        // it is built with new.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
    }

    /**
     * Spark job builders for recipes also expose the Spark configuration overrides of their
     * recipe.
     */
    public static abstract class SparkRecipeJobBuilder extends SparkJobBuilder {
        public abstract SparkOverrideConfig getRecipeOverrideConf();
    }

    /**
     * cmd reaches the service through executionEnv.cmd, and executionEnv is dropped afterwards, so
     * the caller sees only the changes the service makes to that same list.
     */
    public void enrichSparkSubmitCommandForCodeEnv(SparkJobHelper.RunMode runMode, String envName, List<String> cmd) throws IOException {
        switch(runMode) {
            // Plain Spark leaves the command unchanged.
            case SPARK:
                break;
            case PYSPARK: {
                CodeEnvResolutionService.ExecutionEnv executionEnv = new CodeEnvResolutionService.ExecutionEnv();
                executionEnv.cmd = cmd;
                codeEnvResolutionService.setupPySparkCmd(envName, projectKey, executionEnv);
                break;
            }
            case SPARKR: {
                CodeEnvResolutionService.ExecutionEnv executionEnv = new CodeEnvResolutionService.ExecutionEnv();
                executionEnv.cmd = cmd;
                codeEnvResolutionService.setupSparkRCmd(envName, projectKey, executionEnv);
                break;
            }
            default:
                // Any run mode not handled above throws an Error.
                throw new Error("unreachable");
        }
    }

    /**
     * Returns null for SPARK; for PYSPARK and SPARKR it adds environment variables to stash.env,
     * appends Spark conf entries to job.conf and returns a reference naming the language and
     * envName.
     */
    public CodeEnvModel.UsedCodeEnvRef buildUsedCodeEnvRefForSparkSubmitJob(
            SparkJobHelper.RunMode runMode,
            String envName,
            EnvironmentStash stash,
            SparkSubmitJob job
    ) throws IOException {
        CodeEnvModel.UsedCodeEnvRef codeEnvRef;
        switch(runMode) {
            case SPARK:
                codeEnvRef = null;
                break;
            case PYSPARK:
                CodeEnvResolutionService.ExecutionEnv executionEnv = new CodeEnvResolutionService.ExecutionEnv();
                // The command is only a seed for setup; afterwards only executionEnv.env and
                // sparkConf are read.
                executionEnv.cmd = Lists.newArrayList("python");
                codeEnvResolutionService.setupPySparkCmd(envName, projectKey, executionEnv);
                stash.env.putAll(executionEnv.env);
                // Put after the execution env's variables, so on a shared key the Python command
                // variables win.
                stash.env.putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));

                // Each entry is appended to job.conf, never merged with entries already there.
                for (Map.Entry<String, String> kv : executionEnv.sparkConf.entrySet()) {
                    job.conf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
                }

                codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
                break;
            case SPARKR:
                CodeEnvResolutionService.ExecutionEnv executionEnvSparkR = new CodeEnvResolutionService.ExecutionEnv();
                // Unlike the PySpark case, only executionEnv.env is copied into the stash, with no
                // extra command variables.
                executionEnvSparkR.cmd = Lists.newArrayList("R");
                codeEnvResolutionService.setupSparkRCmd(envName, projectKey, executionEnvSparkR);
                stash.env.putAll(executionEnvSparkR.env);

                for (Map.Entry<String, String> kv : executionEnvSparkR.sparkConf.entrySet()) {
                    job.conf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
                }

                codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
                break;
            default:
                throw new Error("unreachable");
        }
        return codeEnvRef;
    }
}
