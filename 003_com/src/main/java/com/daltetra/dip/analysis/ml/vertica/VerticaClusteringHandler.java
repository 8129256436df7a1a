/*
 * Trains clustering models inside a Vertica database. init must run before train: it resolves the
 * input dataset's table, connection name and database user, then dispatches the work. For each
 * preprocessing set, train collects preprocessing data and builds a preprocessed table with
 * VerticaMLPreprocessor. For each modeling set, it then writes that data, trains with k,
 * max_iterations and epsilon, and scores. The preprocessor records the temporary tables it creates
 * in the shared tempTables set, and the finally block of train drops them whether training
 * succeeds or fails.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.AbstractClusteringMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VerticaConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class VerticaClusteringHandler extends AbstractClusteringMLTaskHandler {

    @Autowired
    private AnalysisDataService analysisDataService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private InDatabaseMLHelper.SQLTableWithFilter originalInputTable;
    private String dbUser;
    /**
     * Filled by the preprocessors, which receive this set, and emptied from the database in
     * train's finally block. Being a set, each table is dropped at most once per train call.
     */
    private Set<String> tempTables = new HashSet<>();

    public VerticaClusteringHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, ClusteringMLTask task, String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        super.init_(preparator);
        // The handler is built with new, so the DAOs and services below only become available
        // after this autowire call.
        SpringUtils.getInstance().autowire(this);

        SerializedDataset sd;
        // An attached transaction is reused. Otherwise a read transaction is opened just for the
        // dataset lookup and closed by try-with-resources.
        if (TransactionContext.hasAttachedTransaction()) {
            sd = datasetsDAO.getMandatory(acp.projectKey, acp.inputDatasetSmartName);
        } else {
            try (Transaction transaction = transactionService.beginRead()) {
                sd = datasetsDAO.getMandatory(acp.projectKey, acp.inputDatasetSmartName);
            }
        }

        AbstractSQLDatasetHandler.AbstractSQLConfig trainConfig = sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        String connectionName = trainConfig.connection;
        // This cast assumes the dataset lives on a Vertica connection; any other connection type
        // throws ClassCastException.
        VerticaConnection connection = (VerticaConnection) connectionsDAO.getConnection(user, connectionName);
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTable(sd, connection.getDialect(), true, false);

        // The filter is null, so preprocessing queries read the whole resolved table.
        originalInputTable = new InDatabaseMLHelper.SQLTableWithFilter(connectionName, table.getSchemaNullIfBlank(), table.getTable(), null);
        // The connection's configured user is passed to the scorer.
        dbUser = connection.getParams().user;

        dispatchWork();

    }

    @Override
    public void train() throws Exception {
        try {
            SplitDesc splitDesc = prepareSplits();
            File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);

            // Writes a reference to the placeholder split that prepareSplits created, so the
            // session folder points at it.
            JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));

            for (WorkSet.PreprocessingSet pps : workQueue) {
                InDatabaseMLHelper.initProgress(pps);
                InDatabaseMLHelper.stepInTrainProgress(pps, "Collect data for preprocessing");
                InDatabaseMLPreprocessingDataCollector.PreprocessingData data = InDatabaseMLHelper.collectPreprocessingData(pps.preprocessing_params, originalInputTable, user, acp.getProjectKey());
                InDatabaseMLHelper.stepInTrainProgress(pps, "Preprocess");
                VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(sessionId, (ResolvedClusteringPreprocessingParams) pps.preprocessing_params, tempTables, null, user, acp.projectKey);
                InDatabaseMLHelper.SQLTableWithFilter preprocessedTable = preprocessor.run(originalInputTable, data);
                // The version is queried once per preprocessing set, on the preprocessed table's
                // connection, and shared by the trainer and the scorer.
                VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(preprocessedTable.connectionName, user, acp.projectKey);
                logger.info("In database preprocessing done");
                // One scorer per preprocessing set is reused for all of that set's modeling sets.
                VerticaClusteringScorer scorer = new VerticaClusteringScorer(preprocessedTable, dbUser, user, acp.projectKey, verticaVersion);
                for (WorkSet.ModelingSet ms : pps.modelingSets) {
                    try {
                        // Each modeling set gets its own copy of the same preprocessing data.
                        writePreprocessingData(ms, data);

                        logger.info("Train model " + ms.modelId);
                        String modelName = InDatabaseMLHelper.getModelName(ms.fullId);

                        // Train
                        InDatabaseMLHelper.stepInTrainProgress(ms, "Train");
                        VerticaMLTrainer trainer = new VerticaMLTrainer(acp.projectKey, preprocessedTable.connectionName, verticaVersion, user);
                        PreTrainClusteringModelingParams rcmp = (PreTrainClusteringModelingParams) ms.modelingParams;
                        // data.features already holds dummy aliases in place of dummified columns,
                        // so training uses the preprocessed column layout.
                        trainer.trainClustering(preprocessedTable, modelName, data.features, rcmp.k, rcmp.max_iterations, rcmp.epsilon);

                        InDatabaseMLHelper.writeActualParameter(ms);

                        // Score

                        InDatabaseMLHelper.stepInTrainProgress(ms, "Score");
                        scorer.score(ms, data.features, data.numericalFeatures);
                        InDatabaseMLHelper.stepInTrainProgress(ms, null);

                        InDatabaseMLHelper.updateTrainState(ms, ModelTrainInfo.ModelTrainState.DONE, null);
                    } catch (Exception e) {
                        logger.error("Training failed for model " + ms.modelId, e);
                        InDatabaseMLHelper.markAsFailed(ms, e);
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Processing failed", t);
            // Holds this handler's monitor while the states of all preprocessing sets are updated.
            synchronized (this) {
                for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                    ModelStateHelper.markAllNotDoneAsFailed(pps, t);
                }
            }
            throw t;
        } finally {
            // This runs on both success and failure. It drops each recorded table from the
            // original input table's schema on that table's connection.
            logger.info("Remove preprocessing data");
            for (String tableName : tempTables) {
                InDatabaseMLHelper.dropTableIfExists(originalInputTable.connectionName, originalInputTable.schemaName, tableName, user, acp.projectKey);
            }
        }
    }

    @Override
    protected SplitDesc prepareSplits() throws Exception {
        SplitDesc splits = new SplitDesc();
        splits.instanceId = "fakeSplit";
        splits.cparams = task.sampling;
        splits.schema = analysisDataService.getInferredSchemaForML_NT(acp, user);
        JSON.prettyToFile(splits, new File(taskLoc.getSplitsFolder(), splits.instanceId + ".json"));
        return splits;
    }

    @Override
    public void abort() {
    }


    private void writePreprocessingData(WorkSet.ModelingSet ms, InDatabaseMLPreprocessingDataCollector.PreprocessingData data) throws IOException {
        JSON.prettyToFile(data, ms.fullId.getPreprocessingFile("preprocessing_data.json"));
    }

    @Override
    public List<Integer> getKernelPids() {
        return null;
    }
}
