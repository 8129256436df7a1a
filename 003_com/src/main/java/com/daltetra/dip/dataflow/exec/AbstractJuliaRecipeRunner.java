/*
 * Runs a Julia script as a recipe: it writes the script and a bundled wrapper into the recipe's
 * temporary directory and launches the Julia binary on them. The binary and depot locations come
 * from environment variables, and either one being unset raises an Error rather than an exception.
 * executeScript builds the process, with getJuliaCmd assembling its command line, and hands it to
 * the inherited execute method. Process output goes to a job log file that is also registered as
 * an output of the current activity.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractJuliaRecipeRunner extends AbstractCodeBasedRecipeRunner {

    public AbstractJuliaRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Produces juliaBin, then an optional -J image, then wrapper, then script, e.g. juliaBin -J
     * depot/dku-sysimg.so wrapper.jl script.jl; the wrapper runs as the program and receives the
     * script path as its argument.
     */
    protected List<String> getJuliaCmd(File precompiledImage, String wrapperPath, String scriptPath) {
        List<String> cmd = new ArrayList<>();

        String juliaBin = System.getenv("DKUJULIABIN");
        if (juliaBin == null) {
            throw new Error("Environment variable DKUJULIABIN not defined. Make sure the julia integration has been installed on this instance.");
        }
        logger.info("julia executable : " + juliaBin);
        cmd.add(juliaBin);

        // The precompiled system image is optional: when the file is missing, Julia starts with
        // its default image and only the log line differs.
        if (precompiledImage.isFile()) {
            logger.info("Sysimage used : " + precompiledImage.getAbsolutePath());
            cmd.add("-J");
            cmd.add(precompiledImage.getAbsolutePath());
        } else {
            logger.info("No sysimage found, default julia sysimage used.");
        }

        cmd.add(wrapperPath);
        cmd.add(scriptPath);

        return cmd;

    }
    protected void executeScript(File recipeTmpDir, String jlScriptData, String envName) throws Exception {
        final File logFile = FlowJobUtils.getJobTouchedFile("julia-recipe", "process-out.log");
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Julia output", logFile, "text/plain");;

        File tmpScriptData = new File(recipeTmpDir, "script.jl");
        logger.info("Dumping Julia script to "  + tmpScriptData);
        DKUFileUtils.writeFileUTF8(tmpScriptData, jlScriptData);

        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/julia-exec-wrapper.jl");
        File wrapperFile = new File(recipeTmpDir, "julia-exec-wrapper.jl");
        DKUFileUtils.writeFileUTF8(wrapperFile, wrapperContent);

        writeRemoteRunEnvDefForLocalExecution(recipeTmpDir, envName);

        // This check runs after script.jl and the wrapper are written, so an unset variable still
        // leaves both files in recipeTmpDir.
        String juliaDepot = System.getenv("DKUJULIADEPOT");
        if (juliaDepot == null) {
            throw new Error("Environment variable DKUJULIADEPOT not defined. Make sure the julia integration has been installed on this instance.");
        }
        logger.info("julia depot path : " + juliaDepot);

        ProcessBuilder builder = new ProcessBuilder();
        // The builder's environment starts as a copy of this JVM's environment, so
        // JULIA_DEPOT_PATH is added on top of the inherited variables.
        Map<String, String> environment = builder.environment();
        environment.put("JULIA_DEPOT_PATH", juliaDepot);

        // Running in recipeTmpDir makes relative paths resolve against the directory holding
        // script.jl and the wrapper.
        builder.directory(recipeTmpDir);
        builder.command(
            this.getJuliaCmd(new File(juliaDepot, "dku-sysimg.so"),
                wrapperFile.getAbsolutePath(),
                tmpScriptData.getAbsolutePath()
            )
        );

        // Julia processes fall under the same cgroup process type as Python and R recipes.
        this.execute(builder, logFile, null, "Julia",  GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false);
    }

    private static Logger logger = Logger.getLogger("dku.flow.abstract.julia");
}
