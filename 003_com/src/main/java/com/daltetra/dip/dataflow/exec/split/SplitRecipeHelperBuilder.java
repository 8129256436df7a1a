/*
 * Gathers what a SplitRecipeHelper needs for a job activity and configures the helper in a fixed
 * order. The constructor loads the input dataset from the first source of the activity's subgraph.
 * setTotalRecordsWithFilters may then supply a row count for CENTILE mode. build creates the
 * helper, applies the settings and computes its effective conditions for the given SQL dialect.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeHelperBuilder {
	@Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SplitRecipeService splitService;

    private final JobActivity activity;
    private final Dataset inputDataset;
    private final SplitRecipePayloadParams params;
    private final boolean lowerCaseColumns;
    private final SQLDialect dialect;
    /**
     * Only used in CENTILE mode; it stays 0 if setTotalRecordsWithFilters is not called before
     * build.
     */
    private long totalRecordsWithFilters;

    public SplitRecipeHelperBuilder(JobActivity activity, SplitRecipePayloadParams params, boolean lowerCaseColumns, SQLDialect dialect) throws IOException {
        // Must run first, because the injected datasetsDAO is used below to load the input
        // dataset.
        SpringUtils.getInstance().autowire(this);

        this.activity = activity;
        this.params = params;
        this.lowerCaseColumns = lowerCaseColumns;

        this.dialect = dialect;

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        // Only the first source dataset is used as the split input.
        FlowDataset source = subgraph.getSourceDatasets().get(0);
        inputDataset = source.getMandatory(datasetsDAO);
    }

    public SplitRecipeHelper build() throws IOException {
        Schema baseOutputSchema = splitService.getBaseOutputSchema(inputDataset, params);
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        SplitRecipeHelper splitHelper = new SplitRecipeHelper(activity, inputDataset, params, recipe.getProjectKey());
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {
            splitHelper.setTotalRecordsWithFilters(totalRecordsWithFilters);
            splitHelper.setShouldCommentCentileQuery(false);
        }
        splitHelper.setLowerCaseColumns(lowerCaseColumns);
        splitHelper.setBaseOutputSchema(baseOutputSchema);
        // Called after every setter above, so the helper is fully configured when its conditions
        // are computed for the dialect.
        splitHelper.computeEffectiveConditions(dialect);
        return splitHelper;
    }

    void setTotalRecordsWithFilters(long totalRecordsWithFilters) {
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {
            this.totalRecordsWithFilters = totalRecordsWithFilters;
        } else {
            // Rejects a count in other modes, because build would never pass it on.
            throw new IllegalStateException("Total records with filters is only used in CENTILE mode");
        }
    }
}
