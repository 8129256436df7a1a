/*
 * Base for executors of recipes with one input dataset and one output, which may be a dataset or a
 * streaming endpoint. The constructor wires the DAO and variables service through Spring. init
 * then reads the recipe subgraph to fill the protected fields that run() in subclasses relies on,
 * so init must be called before run(). During init an OVERWRITE write mode may be turned into
 * APPEND after the output partition is cleared, while originalWriteMode keeps the requested mode.
 * CompatibilityCheck reports support as an optional error message.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Base class for SISO recipe executors */
public abstract class SISORecipeExecutor implements ISISORecipeExecutor {
    /**
     * Filled by the autowire call in the constructor, so they are ready before init runs.
     */
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected VariablesService variablesService;

    protected JobActivity activity;
    /**
     * init sets at most one of outputDS and outputSE, depending on the target's type.
     */
    protected Dataset inputDS, outputDS;
    protected StreamingEndpoint outputSE;
    protected List<Partition> inputPartitions;
    /**
     * Null for streaming outputs and when the subgraph targets all partitions.
     */
    protected Partition outputPartition;
    protected WarningsContext warnContext;
    /**
     * writeMode may be downgraded to APPEND by clearOutputPartitionsIfNeeded; originalWriteMode
     * keeps the value passed to init.
     */
    protected Output.WriteMode writeMode, originalWriteMode;
    protected AuthCtx authCtx;
    protected String contextProjectKey;

    public SISORecipeExecutor() {
        SpringUtils.getInstance().autowire(this);
    }

    /** Initialize the executor.
     * This will resolve internal identifiers to underlying objects (Dataset) when needed.
     * **/
    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {
        // Assumes the activity's subgraph is a RecipeRunnableSubgraph; the cast fails otherwise.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowDataset inputFD = GraphUtils.getSingleSource(subgraph.getRecipe());
        FlowComputable outputFC = GraphUtils.getSingleTargetAnyComputable(subgraph.getRecipe());
        // For a target of any other type, neither outputDS nor outputSE is set.
        if (outputFC.getType() == FlowComputable.FCType.DATASET) {
            this.outputDS = ((FlowDataset) outputFC).getMandatory(this.datasetsDAO);
        } else if (outputFC.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
            this.outputSE = ((FlowStreamingEndpoint) outputFC).getStreamingEndpoint();
        }
        this.activity = activity;
        this.contextProjectKey = subgraph.getRecipe().getProjectKey();
        this.inputDS = inputFD.getMandatory(this.datasetsDAO);
        this.inputPartitions = subgraph.getSourcePartitions(inputFD);
        if (this.outputDS != null) {
            if (!subgraph.isAllTargetPartitions()) {
                this.outputPartition = subgraph.getTargetPartition(outputFC);
            }
        }
        this.writeMode = writeMode;
        this.originalWriteMode = writeMode;
        // The auth context must be set before clearOutputPartitionsIfNeeded runs, because the
        // dataset handler is built with it.
        this.authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        this.warnContext = activity.warnContext;
        // Runs last because it reads outputDS, authCtx, writeMode and outputPartition set above.
        clearOutputPartitionsIfNeeded();
    }


    /** If we need to clear one of the output partitions, then clear it before running **/
    protected void clearOutputPartitionsIfNeeded() throws Exception {
        // Applies only to dataset outputs in OVERWRITE mode whose handler does not clear output
        // itself. The target partition is cleared if the handler's meta supports it. The mode then
        // becomes APPEND whether or not clearing happened. The handler is closed by
        // try-with-resources.
        if (this.outputDS != null) {
            try(DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(this.authCtx, this.outputDS)) {
                if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                    if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                        outputDatasetHandler.clearPartitions(Lists.newArrayList(outputPartition));
                    }
                    writeMode = Output.WriteMode.APPEND;
                }
            }
        }
    }

    protected FilterDesc expandFilter(FilterDesc filterDesc) {
        // Works on a deep copy so the caller's filter is not changed by variable expansion; a null
        // copy is returned without expansion.
        FilterDesc expandedFilterDesc = JSON.deepCopy(filterDesc);
        // Variables come from the recipe's project, which init records as contextProjectKey.
        VariablesContext vc = this.variablesService.getForProject(this.contextProjectKey);
        if (expandedFilterDesc != null) {
            FilterDescUtils.expandExpressionIfNeeded(expandedFilterDesc, vc);
        }
        return expandedFilterDesc;
    }
    /** Runs the transformation described in the recipe. **/
    @Override
    public abstract void run() throws Exception;

    /**
     * ok() leaves errorMessage null; unsupported() requires a non-null message, because
     * checkNotNull throws on null. isOk() is true exactly when no message is set.
     */
    public static class CompatibilityCheck {
        public String errorMessage;

        protected CompatibilityCheck() {}

        public static CompatibilityCheck ok() {
            return new CompatibilityCheck();
        }

        public static CompatibilityCheck unsupported(String errorMessage) {
            CompatibilityCheck result = new CompatibilityCheck();
            result.errorMessage = Preconditions.checkNotNull(errorMessage);
            return result;
        }

        public boolean isOk() {
            return this.errorMessage == null;
        }
    }
}
