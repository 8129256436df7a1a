/*
 * Runs the feature generation recipe on either an SQL connection or Spark, and both paths use the
 * same helper. Input datasets are first set up for the target dialect. Then pre-select queries,
 * one select query and post-select queries are generated. On SQL these go into a QueryBunch built
 * once the connection's dialect is known; on Spark they feed a SparkSQLExecutor with a Spark
 * dialect. Plain SQL generation and the builtin engine throw NotImplementedException. setPayload
 * must run before either executor is set up, since both read params.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

public class AutoFeatureGenerationRecipeRunner extends MultiEngineRecipeRunner {

    /**
     * One helper instance serves both engine paths for the life of this runner.
     */
    private final AutoFeatureGenerationRecipeHelper recipeHelper = new AutoFeatureGenerationRecipeHelper();

    protected AutoFeatureGenerationRecipePayloadParams params;

    public AutoFeatureGenerationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Logs and stores the raw payload, then parses params against the recipe model, so recipe must
     * already be set.
     */
    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        params = AutoFeatureGenerationRecipeHelper.loadParams(payload, recipe.getModel());
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        throw new NotImplementedException();
    }

    @Override
    protected void initSqlExecutor() throws Exception {
        // Query generation is deferred into getQueryBunch so the dialect comes from the actual
        // connection.
        NonLoopingSQLEngineVisualRecipeRunner sqlRunner = new NonLoopingSQLEngineVisualRecipeRunner(activity) {
            @Override
            protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
                SQLDialect dialect = conn.getDialect();

                recipeHelper.initInputDatasets(activity, AutoFeatureGenerationRecipeRunner.this.params, dialect);
                AutoFeatureGenerationRecipeHelper.SqlQueryCollection queries = recipeHelper.generateSqlQueries(authCtxService.getAuthCtx(), activity,
                        dialect, AutoFeatureGenerationRecipeRunner.this.params);

                QueryBunch ret = new QueryBunch();
                // The generated lists are copied into fresh ArrayLists for the bunch.
                ret.preQueries = Lists.newArrayList(queries.preSelectQueries);
                ret.postQueries = Lists.newArrayList(queries.postSelectQueries);
                ret.query = queries.selectQuery;
                return ret;
            }
        };
        // On both paths the executor is autowired before init and only then stored as the active
        // executor.
        SpringUtils.getInstance().autowire(sqlRunner);
        sqlRunner.init();
        executor = sqlRunner;
    }

    @Override
    protected void initSparkExecutor(SparkSQLExecutor.SparkSQLExecutorParams sparkParams) throws Exception {
        SparkSQLDialect dialect = new SparkSQLDialect();

        recipeHelper.initInputDatasets(activity, params, dialect);

        AutoFeatureGenerationRecipeHelper.SqlQueryCollection queries = recipeHelper.generateSqlQueries(authCtxService.getAuthCtx(), activity, dialect, params);
        // Spark receives all pre-select queries as one string, separated by lines holding a
        // semicolon.
        sparkParams.preQueries = String.join("\n;\n", queries.preSelectQueries);

        SparkSQLExecutor sparkExecutor = new SparkSQLExecutor(activity, sparkParams, queries.selectQuery);

        SpringUtils.getInstance().autowire(sparkExecutor);
        sparkExecutor.init();
        executor = sparkExecutor;
    }

    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus sqlBasedEngineStatus) {
        throw new NotImplementedException();
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration.runner");
}
