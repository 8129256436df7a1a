/*
 * Trains a clustering model inside a Vertica database for one new version of a saved model. run()
 * first resolves the input dataset's SQL table and connection, then collects preprocessing
 * statistics and preprocesses the data in the database. It then trains and scores the model and
 * marks the train state as done. The constructor only stores its arguments, and run() autowires
 * the injected services itself, so the object can be created with new. Progress is recorded on a
 * ModelingSet keyed by project, model id and new version. Temporary tables gathered in a shared
 * set are dropped in a finally block whether the later steps succeed or fail.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VerticaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class VerticaClusteringTrainRecipeSubrunner {
    /**
     * The injected services stay null until run() calls autowire, so none of them may be used from
     * the constructor.
     */
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    private SavedModel sm;
    private String newVersion;
    private SplitDesc splitDesc;
    private ResolvedClusteringPreprocessingParams preprocessing;
    private PreTrainClusteringModelingParams modeling;
    private AuthCtx authCtx;

    /**
     * Stores the arguments only; no dataset, connection or service is touched until run().
     */
    public VerticaClusteringTrainRecipeSubrunner(SavedModel sm,
            String newVersion,
            SplitDesc splitDesc,
            ResolvedClusteringPreprocessingParams preprocessing,
            PreTrainClusteringModelingParams modeling,
            AuthCtx authCtx) throws Exception {
        this.sm = sm;
        this.newVersion = newVersion;
        this.splitDesc = splitDesc;
        this.preprocessing = preprocessing;
        this.modeling = modeling;
        this.authCtx = authCtx;
    }

    public void run() throws Exception {
        // Must come first, because every injected service below is reached through fields filled
        // by this call.
        SpringUtils.getInstance().autowire(this);

        // Names of temporary tables handed to the preprocessor; the finally block drops each one
        // in the original input table's connection and schema.
        Set<String> tempTables = new HashSet<>();

        Dataset dataset;
        // Reuses the caller's transaction when one is attached; otherwise a read transaction is
        // opened just for the lookup, and the dataset object is used after that transaction
        // closes.
        if (TransactionContext.hasAttachedTransaction())
            dataset = datasetAccessService.getMandatoryFromRef(sm.projectKey, splitDesc.cparams.datasetSmartName);
        else try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatoryFromRef(sm.projectKey, splitDesc.cparams.datasetSmartName);
        }
        AbstractSQLDatasetHandler.AbstractSQLConfig trainConfig = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        String connectionName = trainConfig.connection;
        // The cast assumes the dataset's connection is a Vertica one; any other connection type
        // throws a ClassCastException here.
        VerticaConnection connection = (VerticaConnection)connectionsDAO.getConnection(authCtx, connectionName);
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, connection.getDialect(), null);
        // Wraps the resolved schema and table with a null filter; a blank schema becomes null.
        InDatabaseMLHelper.SQLTableWithFilter originalInputTable = new InDatabaseMLHelper.SQLTableWithFilter(connectionName, table.getSchemaNullIfBlank(), table.getTable(), null);
        // The connection's database user is kept for the scorer.
        String dbUser = connection.getParams().user;

        ModelingSet ms = new ModelingSet(modeling);
        ms.fullId = new FullModelId(sm.projectKey, sm.id, newVersion);
        String sessionId = "TODO";
        // Initializes progress tracking, which must happen before any stepInTrainProgress call.
        InDatabaseMLHelper.initProgress(ms);





        //
        // Data collection
        //
        InDatabaseMLHelper.stepInTrainProgress(ms, "Collect data for preprocessing");

        // Runs outside the try, so a failure here skips the cleanup loop; at this point the temp
        // table set is still empty.
        InDatabaseMLPreprocessingDataCollector.PreprocessingData data = InDatabaseMLHelper.collectPreprocessingData(
                preprocessing,
                originalInputTable,
                authCtx,
                sm.projectKey
        );

        try {
            //
            // Preprocessing
            //
            InDatabaseMLHelper.stepInTrainProgress(ms, "Preprocess");
            // Saves the collected statistics as pretty JSON under this model version's
            // preprocessing files before the in-database preprocessing starts.
            writePreprocessingData(ms, data);

            VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(sessionId, preprocessing, tempTables, null, authCtx, sm.projectKey);
            InDatabaseMLHelper.SQLTableWithFilter preprocessedTable = preprocessor.run(originalInputTable, data);
            logger.info("In database preprocessing done");

            //
            // Modeling
            //
            InDatabaseMLHelper.stepInTrainProgress(ms, "Train");
            logger.info("Train model " + ms.modelId);

            String modelName = InDatabaseMLHelper.getModelName(ms.fullId);

            // The version is looked up once and shared by the trainer and the scorer.
            VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(preprocessedTable.connectionName, authCtx, sm.projectKey);
            VerticaMLTrainer trainer = new VerticaMLTrainer(sm.projectKey, preprocessedTable.connectionName, verticaVersion, authCtx);

            // Reads k, max_iterations and epsilon from the modeling set's params for the
            // clustering call.
            PreTrainClusteringModelingParams rcmp = (PreTrainClusteringModelingParams)ms.modelingParams;
            trainer.trainClustering(preprocessedTable,
                                    modelName,
                                    data.features,
                                    rcmp.k,
                                    rcmp.max_iterations,
                                    rcmp.epsilon);

            InDatabaseMLHelper.writeActualParameter(ms);

            //
            // Score
            //
            InDatabaseMLHelper.stepInTrainProgress(ms, "Score");
            VerticaClusteringScorer scorer = new VerticaClusteringScorer(preprocessedTable, dbUser, authCtx, sm.projectKey, verticaVersion);
            scorer.score(ms, data.features, data.numericalFeatures);

            // Reached only when every earlier step succeeded; an exception propagates after the
            // finally block has dropped the temp tables.
            InDatabaseMLHelper.updateTrainState(ms, ModelTrainState.DONE, null);
        } finally {
            logger.info("Remove preprocessing data");
            for (String tempTable: tempTables) {
                InDatabaseMLHelper.dropTableIfExists(originalInputTable.connectionName, originalInputTable.schemaName, tempTable, authCtx, sm.projectKey);
            }
        }
    }

    private void writePreprocessingData(ModelingSet ms, InDatabaseMLPreprocessingDataCollector.PreprocessingData data) throws IOException {
        // Writes to preprocessing_data.json, resolved through the model version's full id.
        JSON.prettyToFile(data, ms.fullId.getPreprocessingFile("preprocessing_data.json"));
    }

    private static Logger logger = Logger.getLogger("dku.prediction.vertica");
}
