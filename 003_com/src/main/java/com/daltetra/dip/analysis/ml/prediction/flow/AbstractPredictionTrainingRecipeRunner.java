/*
 * Helpers for prediction training runners: one reads back the resolved parameters a training run
 * left in the model folder and records a post-search description in train_info.json; the other
 * copies environment and container choices from the payload into the core parameters.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.AbstractTrainingRecipeRunner;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPredictionTrainingRecipeRunner extends AbstractTrainingRecipeRunner {
    @Autowired
    protected PredictionSplitService predictionSplitService;

    public AbstractPredictionTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Returns the resolved parameters so callers can use them; the description is built from the
     * pre-search description already held in mti.
     */
    protected PostTrainModelingParams updateTrainInfoWithPostSearchDescription(File outModelFolder, ModelTrainInfo mti, PreTrainModelingParams modeling) throws IOException {
        ActualModelParameters amp = JSON.parseFile(new File(outModelFolder, "actual_params.json"), ActualModelParameters.class);
        PostTrainModelingParams resolved = amp.resolved;

        mti.postSearchDescription = resolved.generatePostSearchDescription(mti.preSearchDescription, modeling);
        // Written after the description is set, so the saved file includes it; this overwrites any
        // earlier train_info.json in the folder.
        JSON.prettyToFile(mti, new File(outModelFolder, "train_info.json"));

        return resolved;
    }

    protected void addEnvParameters(AbstractPredictionTrainingRecipePayloadParams desc, ResolvedPredictionCoreParams coreParams, ContainerExecSelection containerSelection) {
        // Created on demand so the three assignments below have an object to write into.
        if (coreParams.executionParams == null) {
            coreParams.executionParams = new TrainExecutionParams();
        }

        coreParams.executionParams.containerSelection = containerSelection;
        coreParams.executionParams.envSelection = desc.envSelection;
        coreParams.executionParams.envName = desc.envName;

        // A backend type already set on the core parameters wins over the payload's.
        if (coreParams.backendType == null) {
            coreParams.backendType = desc.backendType;
        }
    }
}
