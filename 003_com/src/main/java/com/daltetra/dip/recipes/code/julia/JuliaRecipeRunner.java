/*
 * Executes a Julia recipe inside a job. The payload set before run is handed to the base class's
 * executeScript inside a temporary folder, and source and target size statistics are recorded
 * around it.
 */
package com.daltetra.dip.recipes.code.julia;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractJuliaRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.util.AutoDelete;

import org.apache.log4j.Logger;

public class JuliaRecipeRunner extends AbstractJuliaRecipeRunner implements RecipeRunnerWithPayload {

    /**
     * Raw Julia source from setPayload; it stays null until that call, and run then fails.
     */
    private String code;
    
    public JuliaRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.code = payload;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    @Override
    public void run() throws Exception {
        // The temporary folder is deleted when this block exits, even if the script throws, and
        // before any statistics are recorded.
        try(AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("julia-recipe", "jlout")) {
            if(code == null) {
                throw new Error("Could not find Julia script for " + recipe.getName());
            }
            activity.setStatusMessage("Executing Julia script");
            logger.info("Starting execution of user's Julia code");
            executeScript(recipeTmpDir, code, "");
        }

        logger.info("Execution of user's Julia code complete");

        // Reached only after the script succeeds, so sources are marked fully read and target
        // sizes are filled only for completed runs.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }
    
    private static Logger logger = Logger.getLogger("dku.flow.julia");
}
