/*
 * Runs an R recipe as a child process. The script text is written to a temporary directory and a
 * command line for the chosen code environment is resolved. The process is then launched through
 * the inherited execute together with a wrapper script read from the classpath. getRCmd is public
 * and static, so an R command line can be built without a runner instance.
 */
package com.daltetra.dip.recipes.code.r;

import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedRecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class AbstractRRecipeRunner extends AbstractCodeBasedRecipeRunner {
    public AbstractRRecipeRunner(JobActivity activity) {
        super(activity);
    }
    /**
     * tmpDirectory must already exist and be writable. The script file and the run environment
     * definition are written into it, and it becomes the process working directory, so relative
     * paths used by the script resolve there.
     */
    protected void executeScript(String projectKey, String envName, File targetLogFile, File tmpDirectory, String scriptData) throws Exception {
        // The wrapper content is handed to execute along with the language label "R".
        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/R-exec-wrapper.R");
        File scriptFile = new File(tmpDirectory, "R-recipe.R");
        DKUFileUtils.writeFileUTF8(scriptFile, scriptData);
        // This has to happen before the process starts, because the environment definition is
        // written into the same directory the process runs in.
        writeRemoteRunEnvDefForLocalExecution(tmpDirectory, envName);

        // The script is passed by absolute path, so the command does not depend on the working
        // directory set below.
        List<String> cmd = getRCmd(projectKey, envName, Lists.newArrayList(scriptFile.getAbsolutePath()));

        logger.info("Execute activity command: " + JSON.log(cmd));
        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(tmpDirectory);
        builder.command(cmd);
        // The process is classed as PYTHON_R_RECIPE for cgroup purposes.
        execute(builder, targetLogFile, wrapperContent, "R", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false);
    }

    /**
     * The arguments are passed to the service in a different order than they arrive here: envName
     * first, then projectKey.
     */
    public static List<String> getRCmd(String projectKey, String envName, List<String> args) throws IOException {
        return SpringUtils.getBean(CodeEnvResolutionService.class).getRCmd(envName, projectKey, args);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.code.r");
}
