/*
 * Runs user Python code for a continuous recipe as a local subprocess inside a resolved code
 * environment. Both launch paths follow the same steps. They write the environment definition into
 * the temporary directory, get the interpreter command from the code-env service and copy that
 * service's environment variables onto the process. They then pass the builder to executeLocal
 * with a log file in that directory. executeScript runs a script through a wrapper copied out of a
 * bundled resource and passes replica information as extra environment. executeModule runs a
 * module with the interpreter's -m option.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.recipes.streaming.AbstractCodeBasedContinuousActivityRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractPythonContinuousRecipeRunner extends AbstractCodeBasedContinuousActivityRunner {
    /**
     * Looked up from the Spring context once in the constructor, so the runner must be built after
     * that context is available.
     */
    private CodeEnvResolutionService codeEnvResolutionService;

    public AbstractPythonContinuousRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        super(activity, sr);
        this.codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
    }

    /**
     * Passes the project key after the env name, which is the order the service method takes;
     * swapping them would resolve the wrong environment.
     */
    protected List<String> getPythonCmd(String projectKey, String envName, List<String> args) throws IOException {
        return codeEnvResolutionService.getPythonCmd(envName, projectKey, args);
    }

    protected void executeScript(String envName, File tmpDirectory, File scriptFile, int nbReplicas, int replicaIndex,
            int restartCount) throws Exception {
        // The wrapper is rewritten into the temporary directory on every launch and is then passed
        // as the first interpreter argument, ahead of the user script.
        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/python-exec-wrapper.py");
        File wrapperFile = new File(tmpDirectory, "python-exec-wrapper.py");
        DKUFileUtils.writeFileUTF8(wrapperFile, wrapperContent);

        // Replica count, index and restart count reach the child through these variables. For
        // example, the third of four replicas on its first run gets 4, 2 and 0.
        Map<String, String> extraEnv = Maps.newHashMap();
        extraEnv.put("DKU_REPLICA_COUNT", Integer.toString(nbReplicas));
        extraEnv.put("DKU_REPLICA_INDEX", Integer.toString(replicaIndex));
        extraEnv.put("DKU_REPLICA_RESTARTS", Integer.toString(restartCount));
        writeRemoteRunEnvDefForLocalExecution(tmpDirectory, extraEnv, envName);

        // The wrapper comes first, so the interpreter runs it with the script path as its
        // argument.
        List<String> args = Lists.newArrayList(wrapperFile.getAbsolutePath(), scriptFile.getAbsolutePath());
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory(tmpDirectory);
        processBuilder.command(getPythonCmd(projectKey, envName, args));
        // Service-provided variables are added on top of the builder's inherited environment and
        // replace any inherited entries with the same names.
        processBuilder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
        // With a single replica the log is process-out.log. With nbReplicas 3 and replicaIndex 2
        // it is process-out-2.log, so replicas sharing a directory keep separate logs.
        executeLocal(processBuilder, null, "Python", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false, new File(tmpDirectory, "process-out" + ((nbReplicas <= 1) ? "" : "-" + replicaIndex) + ".log"));
    }

    /**
     * Builds the argument list in the order -m, module, then each param. For example, module "x"
     * with params "a" and "b" gives -m x a b.
     */
    protected void executeModule(String envName, File tmpDirectory, String module, String... params) throws Exception {
        List<String> args = Lists.newArrayList("-m", module);
        for(String arg : params) {
            args.add(arg);
        }

        // Unlike executeScript, no replica variables are added here; the environment definition is
        // written with an empty extra map.
        writeRemoteRunEnvDefForLocalExecution(tmpDirectory, Maps.newHashMap(), envName);

        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory(tmpDirectory);
        processBuilder.command(getPythonCmd(projectKey, envName, args));
        processBuilder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
        // Always logs to process-out.log, with no replica suffix.
        executeLocal(processBuilder, null, "Python", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false, new File(tmpDirectory, "process-out.log"));
    }
}
