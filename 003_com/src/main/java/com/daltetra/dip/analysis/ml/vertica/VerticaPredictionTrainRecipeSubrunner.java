/*
 * Trains a Vertica linear or logistic regression model in the database for a new saved-model
 * version. The steps run in order: build train and test tables from the split, collect
 * preprocessing statistics from the train table, and apply that same preprocessing to both tables.
 * It then trains on the train table, scores the test table and writes the preprocessing data into
 * the version folder. Progress and final state are reported through a ModelingSet. Temporary
 * tables from the context are dropped in a finally block whether training succeeds or fails.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Process that trains a Vertica prediction model.
 */
public class VerticaPredictionTrainRecipeSubrunner {
    private static Logger logger = Logger.getLogger("dku.prediction.vertica");
    private SavedModel sm;
    /**
     * The version id used both in the FullModelId and, through it, in the in-database model name.
     */
    private String newVersion;
    private File newVersionFolder;
    private SplitDesc splitDesc;
    private ResolvedPredictionCoreParams coreParams;
    private ResolvedPredictionPreprocessingParams preprocessing;
    private PreTrainPredictionModelingParams modeling;
    private AuthCtx authCtx;

    /**
     * Only stores its arguments; all database work happens in run.
     */
    public VerticaPredictionTrainRecipeSubrunner(SavedModel sm, String newVersion,
                                              File newVersionFolder, SplitDesc splitDesc,
                                              ResolvedPredictionCoreParams coreParams,
                                              ResolvedPredictionPreprocessingParams preprocessing,
                                              PreTrainPredictionModelingParams modeling,
                                              AuthCtx authCtx) throws Exception {
        this.sm = sm;
        this.newVersion = newVersion;
        this.newVersionFolder = newVersionFolder;
        this.splitDesc = splitDesc;
        this.coreParams = coreParams;
        this.preprocessing = preprocessing;
        this.modeling = modeling;
        this.authCtx = authCtx;
    }

    public void run() throws Exception {
        // Holds progress, train state and the full id of the new version for the helper calls
        // below.
        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(modeling);
        ms.fullId = new FullModelId(sm.projectKey, sm.id, newVersion);

        // Stays null if initProgress or buildTables throws, which the finally block checks before
        // cleanup.
        VerticaMLUtils.VerticaMLContext context = null;
        VerticaMLUtils common = new VerticaMLUtils();
        try {
            InDatabaseMLHelper.initProgress(ms);

            context = common.buildTables(authCtx, sm.projectKey, splitDesc.params);

            String sessionId = SecretKeyGenerator.generate(16);

            InDatabaseMLHelper.stepInTrainProgress(ms, "Collect data for preprocessing");
            // Statistics come from the raw train table only, so the test table is later
            // transformed with values derived from training data.
            InDatabaseMLPreprocessingDataCollector.PreprocessingData data = InDatabaseMLHelper.collectPreprocessingData(preprocessing, context.trainTable, authCtx, sm.projectKey);

            InDatabaseMLHelper.stepInTrainProgress(ms, "Preprocess");

            VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(sessionId, coreParams.target_variable, preprocessing, context.tempTables, null, authCtx, sm.projectKey);
            // Each table is replaced by its preprocessed version, and both use the same collected
            // data.
            context.trainTable = preprocessor.run(context.trainTable, data);
            context.testTable = preprocessor.run(context.testTable, data);

            logger.info("In database preprocessing done");

            // Any algorithm other than VERTICA_LINEAR_REGRESSION is trained as logistic
            // regression.
            boolean regression = modeling.algorithm == PreTrainPredictionModelingParams.Algorithm.VERTICA_LINEAR_REGRESSION;
            InDatabaseMLHelper.VerticaMLAlgorithm algo = regression ? InDatabaseMLHelper.VerticaMLAlgorithm.LINREG : InDatabaseMLHelper.VerticaMLAlgorithm.LOGIT;
            String modelName = InDatabaseMLHelper.getModelName(ms.fullId);
            InDatabaseMLHelper.stepInTrainProgress(ms, "Train");
            VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(context.trainTable.connectionName, authCtx, sm.projectKey);
            VerticaMLTrainer trainer = new VerticaMLTrainer(sm.projectKey, context.trainTable.connectionName, verticaVersion, authCtx);
            // Trains on the preprocessed train table, using the feature list produced by
            // preprocessing.
            trainer.trainPrediction(algo, modeling, context.trainTable, modelName, data.features, coreParams.target_variable);
            InDatabaseMLHelper.writeActualParameter(ms);

            InDatabaseMLHelper.stepInTrainProgress(ms, "Score");
            // The scorer gets the real target variable and the preprocessed test table, and scores
            // regression or classification according to the algorithm choice.
            VerticaPredictionScorer scorer = new VerticaPredictionScorer(coreParams.target_variable, context.testTable, context.dbUser, verticaVersion, authCtx, sm.projectKey);
            if (regression) {
                scorer.scoreRegression(ms, data.features);
            } else {
                scorer.scoreClassification(ms, data.features);
            }

            // Written only after scoring succeeds. The scoring recipe later reads this file to
            // repeat the same preprocessing.
            JSON.prettyToFile(data, new File(newVersionFolder, "preprocessing_data.json"));

            InDatabaseMLHelper.stepInTrainProgress(ms, null);
            InDatabaseMLHelper.updateTrainState(ms, ModelTrainInfo.ModelTrainState.DONE, null);
        } finally {
            logger.info("Remove preprocessing data");
            if (context != null) {
                for (String tableName : context.tempTables) {
                    // Uses the connection and schema of context.trainTable as it stands at this
                    // point, which is the preprocessed table if preprocessing got that far.
                    InDatabaseMLHelper.dropTableIfExists(context.trainTable.connectionName, context.trainTable.schemaName, tableName, authCtx, sm.projectKey);
                }
            }
        }
    }
}
