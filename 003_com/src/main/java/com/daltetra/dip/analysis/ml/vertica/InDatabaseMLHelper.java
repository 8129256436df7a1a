/*
 * Static helpers for the in-database Vertica machine learning code: table references, model
 * naming, Vertica version detection, dropping tables and models, binary classification metrics
 * from confusion counts, input feature selection, and tracking training progress in each modeling
 * set's model info JSON file. The progress methods work together through that file, each reading
 * it, changing it and writing it back. initProgress records a RUNNING state with four steps to do.
 * stepInTrainProgress then closes the current step and opens the next from that list, and
 * updateTrainState or markAsFailed record the outcome.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.VerticaConnection;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class InDatabaseMLHelper {

    /**
     * A table with optional schema on a named connection, plus the filter to apply when reading
     * it.
     */
    public static class SQLTableWithFilter {
        public final String connectionName;
        public final String schemaName;
        public final String tableName;
        public final FilterDesc filter;
        public SQLTableWithFilter(String connectionName, String tableName, FilterDesc filter) {
            this(connectionName, null, tableName, filter);
        }
        public SQLTableWithFilter(String connectionName, String schemaName, String tableName, FilterDesc filter) {
            super();
            this.connectionName = connectionName;
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.filter = filter;
        }
        /**
         * Example: schema ml and table t give ml.t; a null or empty schema gives just t, and no
         * quoting is added.
         */
        public String getTableRef() {
            return (schemaName != null && !schemaName.isEmpty() ? schemaName+"." : "") + tableName;
        }
    }
    
    /**
     * Each constant's toString returns the name passed to its constructor, e.g. LINREG prints
     * linearReg.
     */
    public enum VerticaMLAlgorithm {
        LINREG("linearReg"),
        LOGIT("logisticReg");       
        
        private String name;
        
        VerticaMLAlgorithm(String name) {
            this.name = name;
        }
        
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Hyphens in the id text become underscores under a DSS_ prefix, e.g. an id a-b gives DSS_a_b.
     */
    static String getModelName(FullModelId fullId) {
        return "DSS_" + fullId.toString().replace("-", "_");
    }

    /**
     * Opens a connection as the given user just to read database metadata; any failure is logged
     * and answered with V7_0 instead of being thrown.
     */
    static VerticaVersion getVerticaVersion(String connectionName, AuthCtx user, String projectKey) {
        try {
            VerticaConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(user, connectionName, VerticaConnection.class);
            try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connection.getConnectionData(), user, projectKey);) {
                DatabaseMetaData metaData = conn.getMetaData();
                return extractVerticaVersion(metaData.getDatabaseMajorVersion(), metaData.getDatabaseMinorVersion(), metaData.getDatabaseProductVersion());
            }
        } catch (Exception e) {
            logger.error("Failed getting version from Vertica connection", e);
            return VerticaVersion.V7_0;
        }
    }

    /**
     * Revision and build come from the third dot-separated part of the product version. The first
     * run of digits not starting with 0 is split as revision = n / 100 and build = n % 100.
     * Example: 7.1.0102 finds 102, so revision 1 and build 2; 7.1.1 gives revision 0 and build 1.
     * Any other shape falls back to revision 0 and build 0, while major and minor always come from
     * the metadata integers.
     */
    static VerticaVersion extractVerticaVersion(int major, int minor, String databaseProductVersion) {
        String[] versionItems = databaseProductVersion.split("\\.");
        if (versionItems.length == 3) {
            String strRevision = versionItems[2];
            Pattern pattern = Pattern.compile("([1-9][0-9]*)");
            Matcher matcher = pattern.matcher(strRevision);
            if (matcher.find()) {
                String group = matcher.group(0);
                // Parsing can only fail here on a digit run too long for an int.
                try {
                    int revisionAndBuild = Integer.parseInt(group);
                    int revision = revisionAndBuild / 100;
                    int build = revisionAndBuild % 100;
                    return new VerticaVersion(major, minor, revision, build);
                } catch (NumberFormatException e) {
                    // fall through
                }
            }
        }
        VerticaVersion fallback = new VerticaVersion(major, minor, 0, 0);
        logger.warn(String.format("Unable to parse Vertica product version: %s. Considering it as version %s" ,databaseProductVersion , fallback));
        return fallback;
    }

    /**
     * Errors are swallowed, so the caller cannot tell whether the table existed or the drop
     * failed.
     */
    public static void dropTableIfExists(String connectionName, String schemaName, String name, AuthCtx authCtx, String projectKey) {
        try {
            LimitedTo200QueryExecutor.executeQuery(connectionName, "DROP TABLE IF EXISTS " + (schemaName != null && !schemaName.isEmpty() ? schemaName+"." : "") + name, authCtx, projectKey);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Looks the model up in the version-specific models table and deletes it only when a row
     * matches. Any error is logged and ignored, so the caller proceeds whether or not an old model
     * remained.
     */
    static void dropModelIfExists(String connectionName, String modelName, VerticaVersion verticaVersion, AuthCtx authCtx, String projectKey) throws Exception {
        try {
            QueryRunResult res = LimitedTo200QueryExecutor.executeQuery(connectionName,
                    "SELECT model_name FROM "+VerticaSQLDialect.VerticaMlFunction.MODELS.toString(verticaVersion)+" WHERE model_name='" + modelName + "'", authCtx, projectKey);
            if (res.rows != null && res.rows.size() > 0) {
                LimitedTo200QueryExecutor.executeQuery(connectionName, "SELECT " + VerticaSQLDialect.VerticaMlFunction.DELETE_MODEL.toString(verticaVersion) + "('" + modelName + "');", authCtx, projectKey);
            } else {
                logger.info("No previous model with name '" + modelName + "': ok.");
            }
        } catch (Exception t) {
            logger.info("Failed to delete model. Proceeding.");
        }
    }

    private static Logger logger = Logger.getLogger("dku.analysis.prediction.vertica");

    /**
     * Fills per-cut metric arrays from the tp, tn, fp and fn arrays, which must be at least as
     * long as tp; a null pcd or null tp leaves it unchanged. The counts are used as doubles, so an
     * empty denominator gives NaN instead of an exception. Example: tp=40, tn=50, fp=10, fn=0 give
     * accuracy 0.9, precision 0.8, recall 1, f1 about 0.889, mcc about 0.816 and Hamming loss 0.1.
     */
    static void populateAccuracyPrecisionRecallF1(BinaryClassificationModelPerf.CutData pcd) {
        if (pcd == null || pcd.tp == null) {
            return;
        }
        int nCuts = pcd.tp.length;
        pcd.accuracy = new double[nCuts];
        pcd.precision = new double[nCuts];
        pcd.recall = new double[nCuts];
        pcd.f1 = new double[nCuts];
        pcd.mcc = new double[nCuts];
        pcd.hammingLoss = new double[nCuts];
        for (int c = 0; c < nCuts; ++c) {
            double tp = pcd.tp[c];
            double tn = pcd.tn[c];
            double fp = pcd.fp[c];
            double fn = pcd.fn[c];
            pcd.accuracy[c] = (tp + tn) / (tp+fp+tn+fn);
            pcd.precision[c] = tp / (tp+fp);
            pcd.recall[c] = tp / (tp+fn);
            pcd.f1[c] = 2*tp / (2*tp+fp+fn);
            pcd.mcc[c] = (tp*tn - fp*fn) / Math.sqrt((tp+fp)*(tp+fn)*(tn+fp)*(tn+fn));
            pcd.hammingLoss[c] = (fp + fn) / (tp+fp+tn+fn);
        }

    }

    /**
     * Each per-feature entry is round-tripped through JSON into a new FeaturePreprocessingParams.
     * Only features with the INPUT role are kept, each with its name set to its map key, and ppp
     * itself is left unchanged.
     */
    static Map<String, FeaturePreprocessingParams> getFeaturePreprocessingParams(ResolvedPreprocessingParams ppp) {
        Map<String, FeaturePreprocessingParams> fpp = new HashMap<String, FeaturePreprocessingParams>();
        for (String name : ppp.per_feature.keySet()) {
            FeaturePreprocessingParams fp = (FeaturePreprocessingParams) JSON.parse(
                    JSON.json(ppp.per_feature.get(name)),
                    FeaturePreprocessingParams.class);
            if (fp.role == FeaturePreprocessingParams.Role.INPUT) {
                fp.name = name;
                fpp.put(name, fp);
            }
        }
        return fpp;
    }

    /**
     * Sorted so the feature order does not depend on HashMap iteration order.
     */
    static List<String> getFeatures(ResolvedPreprocessingParams ppp) {
        List<String> features = Lists.newArrayList(getFeaturePreprocessingParams(ppp).keySet());
        Collections.sort(features);
        return features;
    }

    static void stepInTrainProgress(WorkSet.ModelingSet ms,
            String nextStepName) throws IOException {
        File mtiFile = ms.fullId.getModelInfoFile();
        ModelTrainInfo mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
        long now = new Date().getTime();

        String lastStepName = null;
        if (mti.progress.stack != null && mti.progress.stack.size() > 0) {
            // Mark previous step as done
            lastStepName = mti.progress.stack.get(0).name;
            long startTime = mti.startTime;
            for (ModelTrainInfo.TrainProgress.TopLevelDone done : mti.progress.top_level_done) {
                startTime += done.time;
            }
            long time = now - startTime;
            mti.progress.top_level_done.add(new ModelTrainInfo.TrainProgress.TopLevelDone(
                    lastStepName, time));
        }
        if (nextStepName != null) {
            String nextTodo = mti.progress.top_level_todo.remove(0);
            assert (nextTodo.equals(nextStepName));
            mti.progress.stack = Lists.newArrayList(new FutureProgressState(nextStepName, 0));
        }

        if ("Preprocess".equals(lastStepName)) {
            mti.preprocessingTime = now - mti.startTime;
        } else if ("Train".equals(lastStepName)) {
            mti.trainingTime = now - mti.startTime - mti.preprocessingTime;
        }

        JSON.prettyToFile(mti, mtiFile);
    }

    /**
     * Advances every modeling set by the same step; each one updates its own info file.
     */
    static public void stepInTrainProgress(WorkSet.PreprocessingSet pps,
        String nextStepName) throws IOException {
        for (WorkSet.ModelingSet ms: pps.modelingSets) {
            stepInTrainProgress(ms, nextStepName);
        }
    }


    /**
     * Creates the info if the file is absent and sets startTime only when it is still zero. State
     * and progress are replaced only when given, and progress and its done list are created if
     * missing so stepInTrainProgress can append to them. endTime is stamped when the new state is
     * DONE, FAILED or ABORTED.
     */
    static void updateTrainState(WorkSet.ModelingSet ms, ModelTrainInfo.ModelTrainState newState,
            ModelTrainInfo.TrainProgress newProgress) throws IOException {
        File mtiFile = ms.fullId.getModelInfoFile();
        ModelTrainInfo mti = mtiFile.isFile() ? JSON.parseFile(mtiFile, ModelTrainInfo.class) : new ModelTrainInfo();
        if (mti.startTime == 0) {
            mti.startTime = new Date().getTime();
        }
        if (newState != null) {
            mti.state = newState;
        }
        if (newProgress != null) {
            mti.progress = newProgress;
        }
        if (mti.progress == null) {
            mti.progress = new ModelTrainInfo.TrainProgress();
        }
        if (mti.progress.top_level_done == null) {
            mti.progress.top_level_done = new ArrayList<ModelTrainInfo.TrainProgress.TopLevelDone>();
        }

        if (newState == ModelTrainInfo.ModelTrainState.DONE
                || newState == ModelTrainInfo.ModelTrainState.FAILED
                || newState == ModelTrainInfo.ModelTrainState.ABORTED) {
            mti.endTime = new Date().getTime();
        }

        JSON.prettyToFile(mti, mtiFile);
    }

    /**
     * A model already DONE keeps its state, though the file is rewritten either way. Read and
     * write errors are only logged, so this never throws from a failure handler.
     */
    static void markAsFailed(WorkSet.ModelingSet ms, Throwable t) {
        File mtiFile = ms.fullId.getModelInfoFile();
        try {
            ModelTrainInfo mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
            if (mti.state != ModelTrainInfo.ModelTrainState.DONE) {
                mti.state = ModelTrainInfo.ModelTrainState.FAILED;
                mti.failure = new APIError(t, true);
            }
            JSON.prettyToFile(mti, mtiFile);
        } catch (Exception e) {
            logger.warn("Failed to update status", e);
        }
    }

    /**
     * Writes default ActualModelParameters to actual_params.json.
     */
    static void writeActualParameter(WorkSet.ModelingSet ms) throws IOException {
        ActualModelParameters params = new ActualModelParameters();
        JSON.prettyToFile(params, ms.fullId.getModelFile("actual_params.json"));
    }

    static void initProgress(WorkSet.PreprocessingSet pps) throws IOException {
        for (WorkSet.ModelingSet ms: pps.modelingSets) {
            initProgress(ms);
        }
    }

    /**
     * These step names, in this order, are what stepInTrainProgress expects as nextStepName on
     * each call.
     */
    static void initProgress(WorkSet.ModelingSet ms) throws IOException {
        ModelTrainInfo.TrainProgress progress = new ModelTrainInfo.TrainProgress();
        progress.top_level_todo = Lists.newArrayList(
                "Collect data for preprocessing",
                "Preprocess",
                "Train",
                "Score");
        updateTrainState(ms, ModelTrainInfo.ModelTrainState.RUNNING, progress);
    }

    /**
     * Collects preprocessing data for INPUT-role features only, always using the Vertica dialect.
     */
    public static InDatabaseMLPreprocessingDataCollector.PreprocessingData collectPreprocessingData(
            ResolvedPreprocessingParams preprocessing, SQLTableWithFilter table, AuthCtx authCtx, String projectKey) throws Exception {
        Map<String, FeaturePreprocessingParams> filteredFeatures = getFeaturePreprocessingParams(preprocessing);
        InDatabaseMLPreprocessingDataCollector dataCollector = new InDatabaseMLPreprocessingDataCollector(table, new VerticaSQLDialect(), authCtx);
        InDatabaseMLPreprocessingDataCollector.PreprocessingData preprocessingData = dataCollector.getPreprocessingData(filteredFeatures, projectKey);
        return preprocessingData;
    }
}
