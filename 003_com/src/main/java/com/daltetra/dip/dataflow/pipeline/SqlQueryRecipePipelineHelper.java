/*
 * Makes a plain SQL query recipe eligible for SQL pipelines only. The SQL initialization autowires
 * this helper, resolves the recipe's main output dataset, and takes the dialect from that
 * dataset's SQL connection. It then loads the params and copies their start and merge flags. Any
 * failure while getting the dialect leaves the recipe not pipelineable. The Spark and CDE
 * initializations always mark it invalid. Every Spark-side hook throws IllegalStateException, so
 * this helper is meant to be used only on the SQL path. setPipelineability needs params to have
 * been loaded.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;

public class SqlQueryRecipePipelineHelper extends AbstractSqlQueryRecipePipelineHelper {
    @Autowired private DatasetsDAO datasetsDAO;

    private SQLQueryRecipeMeta.SQLQueryRecipeParams params;

    public SqlQueryRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe,
                                        String payload, PipelineType pipelineType,
                                        JobActivity jobActivity,
                                        CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initializeForSpark() {
        isValidConfiguration = false;
    }

    @Override
    protected void initializeForCde() {
        isValidConfiguration = false;
    }

    @Override
    protected void initializeForSql() {
        // Injection happens here and not at construction, so datasetsDAO is null until this SQL
        // path runs.
        SpringUtils.getInstance().autowire(this);

        isValidConfiguration = false;
        // The single output in the "main" role is resolved against the recipe's project key.
        String outRef = recipe.getSingleOutput("main").ref;
        AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, outRef);

        try {
            // Fails with an exception if the dataset is missing, instead of returning null.
            Dataset dataset = Dataset.fromSerialized(datasetsDAO.getMandatory(loc));
            dialect = DatasetInspector.getDSSConnectionForSQLOrHiveDataset(authCtx, dataset).getDialect();
            // Params are read only after the dialect is found, so a dialect failure leaves params
            // null as well.
            params = recipe.getParamsAs(SQLQueryRecipeMeta.SQLQueryRecipeParams.class);
            if (params != null) {
                allowPipelineStart = params.sqlPipelineParams.pipelineAllowStart;
                allowPipelineMerge = params.sqlPipelineParams.pipelineAllowMerge;
                isValidConfiguration = true;
                // Example: a recipe with a variables-expansion loop still copies its start and
                // merge flags but ends invalid, because it repeats.
                if (params.variablesExpansionLoopConfig.isEnabled()) {
                    logger.infoV("Recipe %s is repeating, setting as not pipelineable", recipe.getDisplayName());
                    isValidConfiguration = false;
                }
            }
        } catch (IOException | SQLException | DKUSecurityException e) {
            // Without a dialect, the recipe stays not pipelineable
            logger.warnV(e, "Unable to get dialect of SQL query recipe: %s, setting recipe as not pipelineable", recipe.getDisplayName());
        }
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) {
        // The payload is already the SQL query
        return payload;
    }

    /**
     * Neither Spark nor CDE pipelineability can be set for a SQL query recipe.
     */
    @Override
    boolean canSetSparkPipelineability() {
        return false;
    }

    @Override
    boolean canSetCdePipelineability() {
        return false;
    }

    /**
     * Each of the three engine-specific setters throws IllegalStateException; the flags are set
     * through setPipelineability instead.
     */
    @Override
    String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    String setSqlPipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    String setCdePipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    public String setPipelineability(boolean allowStart, boolean allowMerge) {
        // The flags live in the nested SQL pipeline params; the returned payload is the unchanged
        // string.
        params.sqlPipelineParams.pipelineAllowStart = allowStart;
        params.sqlPipelineParams.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    protected String getEngineType() {
        // Identifies this helper's engine as SQL.
        return "SQL";
    }

    /**
     * The Spark-side hooks all throw IllegalStateException, since this recipe is only made valid
     * on the SQL path.
     */
    @Override
    protected boolean useGlobalMetastore() {
        throw new IllegalStateException("SqlQueryRecipe has no metastore.");
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) {
        throw new IllegalStateException("SqlQueryRecipe has no element to build.");
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        throw new IllegalStateException("SqlQueryRecipe has no spark config.");
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        throw new IllegalStateException("SqlQueryRecipe has no execution engine.");
    }
}
