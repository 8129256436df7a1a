package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.utils.DKULogger;

/*
 * Execution of Impala queries as part of a *visual* recipe -> the query is NOT transformed, just executed
 */
public abstract class NonLoopingNonTransformingImpalaEngineVisualRecipeRunner extends AbstractImpalaRecipeRunner {

    public NonLoopingNonTransformingImpalaEngineVisualRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Always false, so visual-recipe queries never run in stream mode.
     */
    @Override
    protected boolean getStreamMode() {
        return false;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.impala");
}
