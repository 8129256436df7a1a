/*
 * Base for recipe runners that train a model into a saved model. The constructor takes the recipe
 * from the activity's subgraph. During training, subclasses fill runFolder, sm and newVersionId.
 * prepareModelFolder writes the split, preprocessing, modeling and core params as JSON, and
 * startRunner hands the real training to an inner runner that stays reachable for aborts.
 * finalCommit comes last: it may activate the new version, bumps the saved model's train index and
 * copies the activity log. So sm, newVersionId and runFolder must all be set before it runs.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTrainingRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload, FinalCommitable {
	static {
		// Load classes up front
		DKUMLUtils.loadClasses();
		ScriptStep.loadClass();
	}
	
	// Services
    @Autowired
    protected JobAuthCtxService authCtxService;
    @Autowired
    protected APITicketService ticketService;
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    
    // Runner of training code once it's ready
    private InitializableAbortableRecipeRunner abortableRunner = null;
    
    // Elements from constructor
    protected final JobActivity activity;
    /**
     * Taken from the activity's subgraph in the constructor rather than passed in.
     */
    protected final FlowRecipe recipe;
    
    // Elements evolving between steps of the training pipe
    protected File runFolder; // folder of the last run
    /**
     * Read by createUserMeta, finalCommit and the train-index call, so a subclass must set it
     * before any of them.
     */
    protected SavedModel sm; // saved model
    protected String newVersionId; // id of the last created version
    
	/**
	 * The casts expect a RecipeRunnableSubgraph holding a FlowRecipe; any other type throws
	 * ClassCastException.
	 */
	public AbstractTrainingRecipeRunner(JobActivity activity) {
		this.activity = activity;

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = (FlowRecipe) subgraph.getRecipe();
        activity.initStatus();
	}

	/**
	 * A blank prefix (null, empty or whitespace) keeps legacyName; otherwise the name is the
	 * prefix plus the saved model's next version suffix. The labels are then computed from the
	 * same inputs plus the partly built meta.
	 */
	protected ModelUserMeta createUserMeta(SplitParams splitParams, ModelTrainInfo mti, 
			String modelVersionNamePrefix, String legacyName, String algorithmName, String defaultInputDataset) throws IOException {
		ModelUserMeta mum = new ModelUserMeta();
        if (StringUtils.isBlank(modelVersionNamePrefix)) {
        	mum.name = legacyName;
        } else {
        	mum.name = modelVersionNamePrefix + sm.getNextVersionSuffix();
        }
        mum.labels = EvaluationLabelsHelper.getTrainTimeLabels_T(recipe.getModel(), splitParams, sm, defaultInputDataset, algorithmName, mti, mum);
        return mum;
	}
	
	@Override
    public void finalCommit() throws Exception {
    	// One ticket secret authenticates the localhost client, which try-with-resources closes
    	// after both the activation and increment calls.
    	String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            // changing active version
            if (sm.publishPolicy == SavedModel.ModelPublishPolicy.UNCONDITIONAL || !SavedModelVersionValidator.hasValidActiveVersion(sm)) {
                // Activation happens when the publish policy is UNCONDITIONAL or the saved model
                // has no valid active version; otherwise the new version is stored but the old
                // active one stays.
                logger.info("Setting new version as active scoring version");
                String versionToActivate = getVersionToActivate();
                tClient.postFormToJSON("/dip/api/tintercom/savedmodels/set-active", Void.class, 
                        "projectKey", recipe.getProjectKey(), "smId", sm.id, 
                        "versionId", versionToActivate);
                // The local copy is updated only after the server call returns, so if the post
                // throws, nothing is saved here.
                sm.activeVersion = versionToActivate;
                savedModelsDAO.save(sm);
            }
            
            // increment last train
            incrementSavedModelTrainIndex(tClient);
        }
        
        // Runs after the client is closed; copyLogFile only logs its own failures, so a missing
        // log never fails the commit.
        copyLogFile();
    }

	/**
	 * Subclasses may override this to activate a version other than the one just created.
	 */
	protected String getVersionToActivate() {
		return newVersionId;
	}

    protected void incrementSavedModelTrainIndex(TicketBasedIntercomAPIClient tClient) throws IOException {
        logger.info("Increment last train index");
        // The job is identified by the current job context's id.
        tClient.postFormToJSON("/dip/api/tintercom/savedmodels/increment-last-train", Void.class,
                "projectKey", recipe.getProjectKey(), "smId", sm.id, "jobId", JobContext.getCurrentJobContext().jobId);
        logger.info("Done Increment last train index");
    }

    /**
     * Records that the model was trained from a recipe, tying it to the generating model id and
     * the current job id.
     */
    protected void saveSavedModelOriginInfo(File outModelFolder, String generatingModelId, int jobIdUpdate) throws IOException {
        SavedModelOriginInfo smo = new SavedModelOriginInfo();
        smo.origin = SavedModelOriginInfo.Origin.TRAINED_FROM_RECIPE;
        smo.fullModelId = generatingModelId;
        smo.jobId = JobContext.getCurrentJobContext().jobId;
        smo.jobIdUpdate = jobIdUpdate;
        JSON.prettyToFile(smo, FullModelId.getSmOriginFile(outModelFolder));
    }

    /**
     * Same as above with jobIdUpdate set to 0.
     */
    protected void saveSavedModelOriginInfo(File outModelFolder, String generatingModelId) throws IOException {
        saveSavedModelOriginInfo(outModelFolder, generatingModelId, 0);
    }

    protected abstract ResolvedPreprocessingParams getPreprocessing();
    
    protected abstract PreTrainModelingParams getModeling();
    
    protected abstract ResolvedCoreParams resolveCoreParams(ContainerExecSelection containerSelection);
    
    /**
     * Each getter is called fresh here; getModeling is called twice, once for the file and once
     * for the log line.
     */
    protected void prepareModelFolder(File outModelFolder, ContainerExecSelection containerSelection, ContainerExecRuntimeConfig containerConfig, File splitFolder, SplitDesc splitDesc) throws IOException {
        JSON.prettyToFile(splitDesc, new File(outModelFolder, "split/split.json"));
        JSON.prettyToFile(getPreprocessing(), new File(outModelFolder, "rpreprocessing_params.json"));
        JSON.prettyToFile(getModeling(), new File(outModelFolder, "rmodeling_params.json"));
        // Core params are resolved for the given container selection before being written.
        JSON.prettyToFile(resolveCoreParams(containerSelection), new File(outModelFolder, "core_params.json"));

        logger.info("Read modeling: \n " + JSON.prettyLog(getModeling()));
    }
    
    /**
     * Needs runFolder set, because the log is written into it as train.log.
     */
    protected void copyLogFile() {
    	try {
    		JobContext jac = JobContext.getCurrentJobContext();
    		File activityLogFile = LogsService.getActivityLogFile(jac.projectKey, jac.jobId, activity.id());
    		FileUtils.copyFile(activityLogFile, new File(runFolder, "train.log"));
    	} catch (IOException | DKUSecurityException e) {
    		logger.warn("Could not copy the training log file to the saved model.",e);
    	}
    }
    
    @Override
    public void notifyBeforeAborting() {
    	// Stays null until startRunner, so an abort that arrives before training starts does
    	// nothing here.
    	if (abortableRunner != null) {
    		abortableRunner.notifyBeforeAborting();
    	}
    }
    
    protected void startRunner(InitializableAbortableRecipeRunner runner) throws Exception {
    	// Autowiring comes before init so that the runner's injected fields exist when init runs.
    	// The runner is recorded before run so that an abort during training is forwarded to it.
    	SpringUtils.getInstance().autowire(runner);
    	runner.init();
    	abortableRunner = runner;
    	runner.run();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.train");
}
