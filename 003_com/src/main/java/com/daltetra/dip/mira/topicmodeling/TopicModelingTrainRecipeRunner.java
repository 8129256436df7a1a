/*
 * Trains topic models by handing the work to a Python module in a fixed code env. setPayload
 * supplies a family ID, and run resolves that family through the settings service. run then finds
 * the recipe's "main" input dataset and output folder and writes a desc.json holding the family's
 * ID and LLM IDs into a temporary folder. It launches the module with that folder path and the two
 * smart names as arguments. setPayload must be called before run, or run fails for lack of a
 * family ID.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class TopicModelingTrainRecipeRunner extends AbstractPythonRecipeRunner implements RecipeRunnerWithPayload {

    /**
     * Null until setPayload runs; run reads only topicModelingFamilyId from it, and the LLM IDs
     * written out come from the resolved family instead.
     */
    private TopicModelingTrainRecipePayloadParams desc;

    public TopicModelingTrainRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, TopicModelingTrainRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void run() throws Exception {
        // Called first, so this check comes before any service lookup or temporary folder
        // creation.
        MiraFeatureFlag.failIfDisabled();

        logger.info("Topic modeling train recipe runner started");
        // A null payload or a blank ID (empty or whitespace only) goes to the else branch and
        // fails with IllegalArgumentException.
        if (desc != null && !StringUtils.isBlank(desc.topicModelingFamilyId)) {
            MiraSettingsService miraSettingsService = SpringUtils.getBean(MiraSettingsService.class);
            TopicModelingFamily family = miraSettingsService.getTopicModelingFamily(desc.topicModelingFamilyId);

            // Only the first input bound to role "main" is used; if there is none, an
            // IllegalArgumentException is raised before any temporary folder is made.
            SerializedRecipe.RecipeInput recipeMainInput = recipe.getModel().getInputsForRole("main").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Input dataset not found"));
            String inputDatasetSmartName = recipeMainInput.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());

            SerializedRecipe.RecipeOutput recipeMainOutput = recipe.getModel().getOutputsForRole("main").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Output managed folder not found"));
            String outputFolderSmartName = recipeMainOutput.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());

            // Try-with-resources closes the temporary folder once the module returns or throws, so
            // the Python side must read desc.json during this call; the folder path is its first
            // argument.
            try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("topicmodeling-train-recipe", "pyrun")) {
                JobContext.getCurrentActivitySummary().engineType = "PYTHON";

                // A fresh payload is built rather than reusing desc, so desc.json carries the LLM
                // IDs stored on the family, not any values sent in the incoming payload.
                TopicModelingTrainRecipePayloadParams payload = new TopicModelingTrainRecipePayloadParams();
                payload.topicModelingFamilyId = family.id;
                payload.completionLLMId = family.completionLLMId;
                payload.embeddingLLMId = family.embeddingLLMId;
                JSON.prettyToFile(payload, new File(outputTmpDir, "desc.json"));

                // The code env is hard-coded
                String envName = "mira_topic_modeling";
                // envName is a non-blank constant, so the "built-in" fallback text never appears
                // here.
                logger.info("Run topic modeling train recipe in code env " + StringUtils.defaultIfBlank(envName, "built-in"));
                executeModule(envName, outputTmpDir, "daltetra.agentmgmt.topicmodeling.train_recipe",
                        new String[]{ outputTmpDir.getAbsolutePath(), inputDatasetSmartName, outputFolderSmartName });
            }
        } else {
            throw new IllegalArgumentException("No topic modeling family ID was specified");
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.topicmodeling.train");

}
