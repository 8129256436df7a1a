/*
 * Runs the assign recipe by handing the work to a Python module. run checks the feature flag and
 * resolves the first main input dataset, the first model folder and the first main output to smart
 * names in the recipe's project. It then writes the payload as desc.json into a job temp folder
 * and runs the module daltetra.agentmgmt.topicmodeling.assign_recipe in the mira_topic_modeling
 * code env through a nested runner. setPayload must come before run for the payload to be used;
 * otherwise empty params are written.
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
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class TopicModelingAssignRecipeRunner extends AbstractPythonRecipeRunner implements RecipeRunnerWithPayload {

	private TopicModelingAssignRecipePayloadParams desc;

	public TopicModelingAssignRecipeRunner(JobActivity activity) {
		super(activity);
	}

	@Override
	public void setPayload(String payload) {
		desc = JSON.parse(payload, TopicModelingAssignRecipePayloadParams.class);
	}

	@Override
	public void init() throws Exception {
		// Nothing to do
	}

	@Override
	public void run() throws Exception {
		// Checked first, so nothing below runs if this call throws.
		MiraFeatureFlag.failIfDisabled();
		logger.info("Topic modeling assign recipe runner started");

		// Each lookup throws IllegalArgumentException when its role has no entry; entries beyond
		// the first are ignored.
		SerializedRecipe.RecipeInput datasetInput = recipe.getModel().getInputsForRole("main").stream()
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Input dataset not found"));
		String inputDatasetSmartName = datasetInput.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());

		SerializedRecipe.RecipeInput modelFolderInput = recipe.getModel().getInputsForRole(TopicModelingAssignRecipeMeta.ROLE_MODEL_FOLDER).stream()
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Model folder input not found"));
		String modelFolderSmartName = modelFolderInput.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());

		SerializedRecipe.RecipeOutput output = recipe.getModel().getOutputsForRole("main").stream()
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Output dataset not found"));
		String outputDatasetSmartName = output.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());

		AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("topicmodeling-assign-recipe", "pyrun");

		JobContext.getCurrentActivitySummary().engineType = "PYTHON";

		// desc.json is written into the folder that is passed to the module as its first argument.
		JSON.prettyToFile(desc == null ? new TopicModelingAssignRecipePayloadParams() : desc, new File(outputTmpDir, "desc.json"));

		String envName = "mira_topic_modeling";
		logger.info("Run topic modeling assign recipe in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

		FlowJobUtils.getJobMadeDir("topicmodeling-assign-recipe", "additional-logs");
		FlowJobUtils.getJobTouchedFile("topicmodeling-assign-recipe", "python.log");

		JobContext.getCurrentActivitySummary().engineType = "DSS";
		// The nested runner is created with new, so it is passed to SpringUtils autowire before
		// init and run. Its module arguments are, in order, temp folder, input dataset, model
		// folder and output dataset.
		AbstractPythonRecipeRunner subRunner = new AbstractPythonRecipeRunner(activity) {
			@Override
			public void run() throws Exception {
				executeModule(envName, outputTmpDir, "daltetra.agentmgmt.topicmodeling.assign_recipe", new String[]{
					outputTmpDir.getAbsolutePath(),
					inputDatasetSmartName,
					modelFolderSmartName,
					outputDatasetSmartName});
			}

			@Override
			public void init() throws Exception {}
		};

		SpringUtils.getInstance().autowire(subRunner);
		subRunner.init();
		subRunner.run();
	}

	static DKULogger logger = DKULogger.getLogger("dku.recipes.topicmodeling.assign");	
}
