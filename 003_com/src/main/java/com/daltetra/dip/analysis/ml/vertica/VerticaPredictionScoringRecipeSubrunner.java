/*
 * Scores a saved in-database prediction model against the recipe's single input dataset by
 * generating one Vertica SELECT. init reads the database user from the first source connection,
 * and the parent's run then obtains the SQL through getSql. getSql preprocesses the input into
 * temporary tables and wraps the scorer's expressions in a query over them. Each temporary table
 * name goes into the shared tempTables set, and run drops them in a finally block, so cleanup
 * happens even when the query fails. init must run before getSql because the scorer needs dbUser.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VerticaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class VerticaPredictionScoringRecipeSubrunner extends SQLQueryRecipeRunner {
    /**
     * One static factory shared by all instances, used to build the constant, column and
     * raw-expression parts of the scoring query.
     */
    private static ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Only stores the model and the payload. The autowired services stay empty until init calls
     * autowire.
     */
    public VerticaPredictionScoringRecipeSubrunner(JobActivity activity, SavedModel sm, PredictionScoringRecipePayloadParams desc, PredictionModelDetails summary) {
        super(activity);
        this.sm = sm;
        this.desc = desc;
    }

    @Override
    public void run() throws Exception {
        try {
            super.run();
        } finally {
            FlowDataset fds = activity.getSubgraph().getSingleSourceDataset();
            Dataset dataset = fds.getMandatory(datasetsDAO);

            // Drops every table that getSql recorded, in the schema of the input dataset resolved
            // with the Vertica dialect. If getSql never ran, the set is empty and nothing is
            // dropped.
            for (String tableName : tempTables) {
                InDatabaseMLHelper.dropTableIfExists(mainConnection, DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, new VerticaSQLDialect(), null).getSchemaNullIfBlank(), tableName, authCtxService.getAuthCtx(), recipeProjectKey);
            }
        }
    }

    @Override
    public void init() throws Exception {
        // Must come first: authCtxService and connectionsDAO, used just below, are filled by this
        // injection.
        SpringUtils.getInstance().autowire(this);

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        SQLQueryRecipeUtils.SQLInputConnections sourceConnections = SQLQueryRecipeUtils.getSourceConnections(authCtxService.getAuthCtx(), subgraph, datasetsDAO);

        // The cast assumes the first source connection is Vertica; any other connection type
        // throws ClassCastException here.
        VerticaConnection connection = (VerticaConnection)connectionsDAO.getConnection(authCtxService.getAuthCtx(), sourceConnections.firstConnection);
        this.dbUser = connection.getParams().user;

        // The parent init runs only after dbUser is set.
        super.init();
    }

    private SavedModel sm;
    private String dbUser;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    protected ConnectionsDAO connectionsDAO;
    private PredictionScoringRecipePayloadParams desc;
    /**
     * Filled by the preprocessor during getSql and read by run for cleanup. It is never cleared,
     * so a second getSql call adds to the same set.
     */
    private Set<String> tempTables = new HashSet<String>();

    @Override
    protected String getSql(SQLDialect dialect) throws Exception {
        assert dialect instanceof VerticaSQLDialect;
        FlowDataset fds = activity.getSubgraph().getSingleSourceDataset();
        Dataset dataset = fds.getMandatory(datasetsDAO);

        // Columns the preprocessor must carry through untouched: the kept columns when input
        // filtering is on, otherwise every schema column. The outer query selects these same
        // columns from the preprocessed result.
        Set<String> forcedColumnSelection = new HashSet<>();
        if (desc.filterInputColumns) {
            for (String col : desc.keptInputColumns) {
                forcedColumnSelection.add(col);
            }
        } else {
            for (SchemaColumn col : dataset.getSchema().columns) {
                forcedColumnSelection.add(col.getName());
            }
        }

        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, dialect, null);
        InDatabaseMLHelper.SQLTableWithFilter inputTable = new InDatabaseMLHelper.SQLTableWithFilter(mainConnection, table.getSchemaNullIfBlank(), table.getTable(), null);

        // A fresh random id for each call, handed to the preprocessor.
        String sessionId = SecretKeyGenerator.generate(16);
        // Scores with the model's active version and reads that version's files.
        // preprocessing_data.json is the file the training subrunner writes after scoring its test
        // set.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        PredictionModelDetails details = PredictionResultsReader.makeDetails(fmi);
        ResolvedPredictionPreprocessingParams preprocessing = fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedPredictionPreprocessingParams.class);
        InDatabaseMLPreprocessingDataCollector.PreprocessingData preprocessingData = fmi.parsePreprocessingFile("preprocessing_data.json", InDatabaseMLPreprocessingDataCollector.PreprocessingData.class);

        AuthCtx authCtx = authCtxService.getAuthCtx();

        VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(
                sessionId,
                details.coreParams.target_variable,
                preprocessing,
                this.tempTables,
                forcedColumnSelection,
                authCtx,
                sm.projectKey);
        // The target variable name is still passed in, but preprocessing is told to ignore it.
        preprocessor.setIgnoreTarget(true);
        InDatabaseMLHelper.SQLTableWithFilter preprocessedTable = preprocessor.run(inputTable, preprocessingData);

        VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(preprocessedTable.connectionName, authCtx, recipeProjectKey);
        // The target is null because scoring only predicts. Probabilities and predictions come
        // from this scorer's query expressions.
        VerticaPredictionScorer scorer = new VerticaPredictionScorer(null, preprocessedTable, dbUser, verticaVersion, authCtx, recipeProjectKey);

        // Input columns come first in the output, in the same order as forcedColumnSelection was
        // built from.
        SelectQueryBuilder qb = new SelectQueryBuilder();
        if (desc.filterInputColumns) {
            for (String col : desc.keptInputColumns) {
                qb.select(col);
            }
        } else {
            for (SchemaColumn col : dataset.getSchema().columns) {
                qb.select(col.getName());
            }
        }

        List<String> features = preprocessingData.features;
        // A typed FLOAT null, used to fill the percentile column that this engine cannot compute.
        ExpressionBuilder verticaNull = ef.nullValue(Type.FLOAT, 0);
        // Probabilities are produced only for non-regression models when requested. An inner query
        // adds dku__proba and dku__prediction to every preprocessed row, and the outer query
        // selects from it.
        if (details.coreParams.prediction_type != PredictionMLTask.PredictionType.REGRESSION && desc.outputProbabilities) {
            SelectQueryBuilder inner = new SelectQueryBuilder();
            inner.from(preprocessedTable.schemaName, preprocessedTable.tableName, null);
            inner.select("*");
            inner.select(ef.expr(scorer.getProbabilitiesQuery(sm, fmi, features)), "dku__proba");
            inner.select(ef.expr(scorer.getPredictQuery(sm, fmi, features)), "dku__prediction");
            qb.from(inner, "dku__inner_query");

            ExpressionBuilder p = ef.col("dku__proba");
            // Binary split of the one probability: for dku__proba 0.8, proba_0 is 1 − 0.8 = 0.2
            // and proba_1 is 0.8.
            qb.select(ef.cst(1).minus(p), "proba_0");
            qb.select(p, "proba_1");
            if (desc.outputProbaPercentiles) {
                logger.warn("Probabilities percentiles is not implemented in this engine");
                // A NULL column keeps proba_percentile in the output schema even though no value
                // is computed.
                qb.select(verticaNull, "proba_percentile");
            }
            qb.select("dku__prediction", "prediction");
        } else {
        	if (desc.outputProbaPercentiles) {
                logger.warn("Probabilities percentiles is not implemented in this engine");
                qb.select(verticaNull, "proba_percentile");
            }
            qb.select(ef.expr(scorer.getPredictQuery(sm, fmi, features)), "prediction");
            qb.from(preprocessedTable.schemaName, preprocessedTable.tableName, null);
        }
        return qb.toSQL(dialect);
    }

    private static Logger logger = Logger.getLogger("dku.prediction.vertica");
}
