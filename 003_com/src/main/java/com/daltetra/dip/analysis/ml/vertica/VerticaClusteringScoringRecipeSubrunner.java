/*
 * Runs a SQL query recipe that scores an input dataset with a saved Vertica k-means model and
 * outputs the chosen input columns plus a "prediction" cluster label. init must run first: it
 * injects services and reads the database user from the first source connection. getSql loads the
 * active model version's preprocessing files and runs the in-database preprocessor with a set for
 * temporary table names. It then builds a select over the preprocessed table that adds the label
 * expression produced by VerticaClusteringScorer. run delegates to the parent runner and then
 * drops every table name in that set, including when the run fails.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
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
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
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

import org.springframework.beans.factory.annotation.Autowired;

public class VerticaClusteringScoringRecipeSubrunner extends SQLQueryRecipeRunner {


    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    protected ConnectionsDAO connectionsDAO;

    /**
     * Its filterInputColumns and keptInputColumns decide which input columns reach the output.
     */
    private ClusteringScoringRecipePayloadParams desc;
    private SavedModel sm;
    /**
     * Filled in init and later handed to the scorer for its SQL templates.
     */
    private String dbUser;
    /**
     * Handed to the preprocessor in getSql; whatever names it holds when run finishes are dropped.
     */
    private Set<String> tempTables = new HashSet<>();

    public VerticaClusteringScoringRecipeSubrunner(JobActivity activity, SavedModel sm, ClusteringScoringRecipePayloadParams desc) {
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
            for (String tableName : tempTables) {
                // Each table is dropped in the schema of the recipe's source dataset, resolved
                // again on each pass through the loop.
                InDatabaseMLHelper.dropTableIfExists(
                        mainConnection,
                        DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, new VerticaSQLDialect(), null).getSchemaNullIfBlank(),
                        tableName,
                        authCtxService.getAuthCtx(),
                        recipeProjectKey
                );
            }
        }
    }

    @Override
    public void init() throws Exception {
        // Must come first, because the next lines use authCtxService and connectionsDAO.
        SpringUtils.getInstance().autowire(this);

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        SQLQueryRecipeUtils.SQLInputConnections sourceConnections = SQLQueryRecipeUtils.getSourceConnections(authCtxService.getAuthCtx(), subgraph, datasetsDAO);
        // The cast requires the first source connection to be a Vertica connection; any other type
        // throws ClassCastException.
        VerticaConnection connection = (VerticaConnection) connectionsDAO.getConnection(authCtxService.getAuthCtx(), sourceConnections.firstConnection);
        dbUser = connection.getParams().user;
        // dbUser is set before the parent initialisation runs.
        super.init();
    }

    @Override
    protected String getSql(SQLDialect dialect) throws Exception {
        assert dialect instanceof VerticaSQLDialect;

        FlowDataset fds = activity.getSubgraph().getSingleSourceDataset();
        Dataset dataset = fds.getMandatory(datasetsDAO);

        // Holds the same output columns that the final select lists, in unordered form, for the
        // preprocessor.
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
        
        // Scoring always uses the saved model's active version.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, dialect, null);
        InDatabaseMLHelper.SQLTableWithFilter inputTable = new InDatabaseMLHelper.SQLTableWithFilter(mainConnection, table.getSchemaNullIfBlank(), table.getTable(), null);
        
        // A fresh random session id is made on each call and passed to the preprocessor.
        String sessionId = SecretKeyGenerator.generate(16);
        ResolvedClusteringPreprocessingParams preprocessing = fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClusteringPreprocessingParams.class);
        InDatabaseMLPreprocessingDataCollector.PreprocessingData preprocessingData = fmi.parsePreprocessingFile("preprocessing_data.json", InDatabaseMLPreprocessingDataCollector.PreprocessingData.class);

        VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(
                sessionId, preprocessing, tempTables, forcedColumnSelection, authCtxService.getAuthCtx(), sm.projectKey);
        InDatabaseMLHelper.SQLTableWithFilter preprocessedTable = preprocessor.run(inputTable, preprocessingData);

        // The version is read from the connection that holds the preprocessed table and chooses
        // the ML function syntax.
        VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(preprocessedTable.connectionName, authCtxService.getAuthCtx(), recipeProjectKey);
        // Used here only to build the cluster-label expression, not to compute any metrics.
        VerticaClusteringScorer scorer = new VerticaClusteringScorer(preprocessedTable, dbUser, authCtxService.getAuthCtx(), sm.projectKey, verticaVersion);

        SelectQueryBuilder qb = new SelectQueryBuilder();
        // Unlike the set above, the builder keeps column order, so kept columns appear in their
        // configured order and otherwise in schema order.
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
        // Features come from the stored preprocessing data, so labelling uses that list, not the
        // current dataset schema.
        qb.select(ef.expr(scorer.getClusterLabelQuery(fmi, features)), "prediction");
        // Input columns and the label are read from the preprocessed table, not from the original
        // input table.
        qb.from(preprocessedTable.schemaName, preprocessedTable.tableName, null);

        return qb.toSQL(dialect);
    }

    private static ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
}
