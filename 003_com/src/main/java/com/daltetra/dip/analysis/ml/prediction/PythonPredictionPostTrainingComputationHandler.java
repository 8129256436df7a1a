/*
 * Runs one post-training computation for a model in a separate Python kernel, either as a local
 * process or inside a container chosen from the model's execution parameters. compute builds the
 * kernel, makes a "posttrain" folder under the model folder, starts the kernel, and sends it one
 * compute request over a link keyed by a fresh secret. The request carries the command and a JSON
 * map of parameters whose folder paths depend on whether a container is used. abort may run on
 * another thread and kills whatever kernel the shared volatile field holds at that moment. After
 * the request, compute tears down the kernel and the link, then rethrows any recorded error.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Responsible for executing a post-training computation in python
 */
public class PythonPredictionPostTrainingComputationHandler extends PredictionPostTrainingComputationHandler {

	private final AuthCtx authCtx;

	private final FullModelId fmi;

	private final PredictionPostTrainingComputationHandler.PostTrainingComputationCommand computationCommand;

	private final JsonObject computationParameters;

	/**
	 * Volatile because abort reads it from another thread while compute assigns it and later
	 * clears it.
	 */
	private volatile IAnalysisMLKernel kernel;
	/**
	 * Set by compute once the container config is resolved; getModelFolder and
	 * getPreprocessingFolder read it, so they give correct paths only after that point.
	 */
	private boolean runsInContainer = false;

	public PythonPredictionPostTrainingComputationHandler(AuthCtx authCtx,
			String jobId,
			FullModelId fmi,
			PredictionPostTrainingComputationHandler.PostTrainingComputationCommand computationCommand,
			JsonObject computationParameters) {
		this.authCtx = authCtx;
		this.jobId = jobId;
		this.fmi = fmi;
		this.computationCommand = computationCommand;
		this.computationParameters = computationParameters;
	}

	@Override
	protected void abort() {
		// Reads the field once into a local, so compute clearing it between the null check and the
		// kill cannot cause a null dereference.
		IAnalysisMLKernel currentKernel = kernel;
		if (currentKernel != null) {
			currentKernel.killNoWaitNoException(true);
		}
	}

	@Override
	protected void compute() throws Exception {
		// Each run gets its own freshly generated secret for the link.
		SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16));

		ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();

		String envName = coreParams.executionParams.envName;
        ContainerExecRuntimeConfig containerConfig =
                new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, fmi.getProjectKey(),
                        coreParams.executionParams.containerSelection,
                        coreParams.backendType);
        // A null config from the selector means the kernel runs as a local process.
        runsInContainer = containerConfig != null;
        Map<String, MLPluginsService.PluginInfo> usedPlugins = ((MLPluginsService) SpringUtils.getBean(MLPluginsService.class)).getUsedPlugins(fmi);

        if (!runsInContainer) {
            kernel = new AnalysisMLKernel(link,
            		null,
                fmi.getProjectKey(),
                envName,
                authCtx,
                fmi.getModelFolder(),
                usedPlugins);
        } else {
        	AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(link,
                    null,
                    fmi.getProjectKey(),
                    envName,
                    authCtx,
                    fmi.getPreprocessingFolder(),
                    getContextDirForContainerExec(),
                    containerConfig,
                    usedPlugins
            );

        	// We don't want to push back to master since we expect no changes
        	containerKernel.setPushModelState(false);
        	if(fmi.getType() == FullModelId.Type.SAVED){	// Skip fetching splits for saved models
        		containerKernel.setFetchSplits(false);
        	}

        	kernel = containerKernel;
        }

        // Holds the failure to rethrow only after the kernel and link are torn down.
        Exception error = null;
		createPostTrainFolder();

		try {
			kernel.start();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("job_id", jobId);
            // The split description is expanded differently for container and local runs.
            params.put("split_desc", fmi.getExpandedSplitDesc(runsInContainer));
			params.put("core_params", coreParams);
			params.put("model_folder", getModelFolder());
			params.put("preprocessing_folder", getPreprocessingFolder());
			params.put("computation_parameters", computationParameters);

			try {
				// call blocks until the kernel replies or the link fails.
				link.executeAsync(new AnalysisMLKernel.ComputeRequest(computationCommand.toCmd(), JSON.pretty(params)),
						null, String.class, "Failed to run post training computation").call();
			} catch (SocketBlockLinkException e) {
				// Link failures get the kernel's log tail attached and may be turned into an
				// exception saying the process died.
				throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
			}
		} catch (InterruptedException e) {
	        // Restores the interrupt flag that was cleared when the InterruptedException was
	        // thrown.
	        Thread.currentThread().interrupt();
	        logger.error("Post training computation failed", e);
	        error = e;
	        // Because error is now set, the throw in the finally block replaces this return.
	        return;
	    } catch (Exception e) {
			logger.warn("Post training computation failed", e);
			error = e;
			return;
		} finally {
			try {
				// Nothing to wait for if the kernel was aborted
				if (!kernel.isAborted()) {
					// On success, kernel-side failures can still show up while waiting for
					// results. On failure, the kernel's own serialized error replaces the local
					// exception when it reports one.
					if (error == null) {
						try {
							kernel.waitForResults();
						} catch (Exception e) {
							error = e;
						}
					} else {
						SerializedError serializedError = kernel.waitForError();
						if (serializedError != null) {
							error = new APIError.SerializedErrorException(serializedError);
						}
					}
				}
				// Teardown failures are only logged, so they never hide the computation's error.
				kernel.cleanup();
				kernel.killWithoutMercy();
			} catch (Exception e) {
				logger.error("Failure while destroying post training computation kernel", e);
			}

			try {
				link.close();
			} catch(Exception e) {
				logger.error("Failure while closing link to kernel", e);
			}
			// Cleared so an abort arriving after teardown finds nothing to kill.
			kernel = null;

			if (error != null) {
				throw error;
			}
		}
	}

	private void createPostTrainFolder() throws IOException{
		// For a model folder M this yields M/posttrain, created only if it is not already a
		// directory.
		File postTrainFolder = new File(fmi.getModelFolder(), "posttrain");
		if(!postTrainFolder.isDirectory()) {
			DKUFileUtils.mkdirs(postTrainFolder);
		}
	}

    private File getContextDirForContainerExec() {
        File ret;
        // Analysis models use the task's data folder as the container context; saved models use
        // the preprocessing folder.
        if(FullModelId.Type.ANALYSIS == fmi.getType()) {
            ret = fmi.getTaskLoc().getDataFolder();
        } else {
            ret = fmi.getPreprocessingFolder();
        }

        return ret;
    }

	/**
	 * Local runs get an absolute path. In a container, an analysis model gets its model id, which
	 * resolves inside the task data folder used as the context directory, and a saved model gets
	 * ".".
	 */
	private String getModelFolder() {
		if(!runsInContainer) {
			return fmi.getModelFolder().getAbsolutePath();
		}

		if(FullModelId.Type.ANALYSIS == fmi.getType()) {
			// For analysis, the model folder is relative to the task data folder
			return fmi.getModelId();
		}

		// for saved models we just bind the folder
		return ".";
	}

	private String getPreprocessingFolder() {
		if(!runsInContainer) {
			return fmi.getPreprocessingFolder().getAbsolutePath();
		}

		// In a container, the preprocessing folder is the current directory
		return ".";
	}

	/**
	 * Shared by all instances for the post-training failure and teardown messages.
	 */
	private static Logger logger = Logger.getLogger("dku.analysis.ml.prediction.posttraining");

}
