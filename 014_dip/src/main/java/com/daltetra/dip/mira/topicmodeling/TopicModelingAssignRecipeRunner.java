/*
 * Runs the retired topic modeling assign recipe. setPayload parses the JSON payload into the
 * assign params, and init does nothing. run throws an IllegalArgumentException on every call,
 * telling the user to delete the recipe, so a job holding this recipe fails when it reaches it.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class TopicModelingAssignRecipeRunner extends AbstractPythonRecipeRunner implements RecipeRunnerWithPayload {

    private TopicModelingAssignRecipePayloadParams desc;

    public TopicModelingAssignRecipeRunner(JobActivity parentActivity) {
        super(parentActivity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, TopicModelingAssignRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void run() throws Exception {
        throw new IllegalArgumentException("This recipe is not available anymore. Please delete it.");
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.topicmodeling.assign");    
}
