/*
 * Trains Vertica in-database models by issuing one SELECT that calls a Vertica ML function. The
 * function template is chosen from the algorithm and the server version, and String.format fills
 * it with the model name, table reference, quoted features and algorithm settings. The connection,
 * version, project and auth context are fixed at construction and shared by both training methods,
 * and each method drops any model with the target name before training.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.ml.vertica.InDatabaseMLHelper.SQLTableWithFilter;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.VerticaSQLDialect;

import java.util.List;

public class VerticaMLTrainer {
    private String connectionName;
    private VerticaVersion verticaVersion;
    private String projectKey;
    private AuthCtx authCtx;

    VerticaMLTrainer(String projectKey, String connectionName, VerticaVersion verticaVersion, AuthCtx authCtx) {
        this.verticaVersion = verticaVersion;
        this.connectionName = connectionName;
        this.projectKey = projectKey;
        this.authCtx = authCtx;
    }

    void trainPrediction(InDatabaseMLHelper.VerticaMLAlgorithm algo, PreTrainPredictionModelingParams modeling, SQLTableWithFilter table,
            String modelName, List<String> features, String targetVariable) throws Exception {
        // Dropping first lets a model name be reused; the model is recreated from scratch on every
        // call.
        InDatabaseMLHelper.dropModelIfExists(connectionName, modelName, verticaVersion, authCtx, projectKey);

        // The linear-regression grid is used when present; otherwise all three settings come from
        // the logistic grid, so one of the two must be set.
        int regIterations = modeling.vertica_linreg_grid == null ? modeling.vertica_logit_grid.maxIterations
                : modeling.vertica_linreg_grid.maxIterations;
        double regEpsilon = modeling.vertica_linreg_grid == null ? modeling.vertica_logit_grid.epsilon
                : modeling.vertica_linreg_grid.epsilon;
        String regOptimizer = modeling.vertica_linreg_grid == null ? modeling.vertica_logit_grid.optimizer
                : modeling.vertica_linreg_grid.optimizer;

        // The last argument is a free-text label naming the project.
        String sql = "SELECT " + String.format(VerticaSQLDialect.VerticaMlFunction.getFunction(algo).toString(verticaVersion), modelName,
                    table.getTableRef(), targetVariable, VerticaMLUtils.getQuotedFeatures(features),
                    regIterations, regEpsilon, regOptimizer, "Daltetra DSS. sProject: " + projectKey);

        LimitedTo200QueryExecutor.executeQuery(connectionName, sql, authCtx, projectKey);
    }

    /**
     * K-means variant: the cluster count, iteration limit and epsilon are passed straight into the
     * KMEANS template.
     */
    void trainClustering(SQLTableWithFilter table, String modelName, List<String> features, int nClusters,
            int maxIterations, double epsilon) throws Exception {
        InDatabaseMLHelper.dropModelIfExists(connectionName, modelName, verticaVersion, authCtx, projectKey);

        String sql = "SELECT "
                + String.format(VerticaSQLDialect.VerticaMlFunction.KMEANS.toString(verticaVersion), modelName, table.getTableRef(),
                        VerticaMLUtils.getQuotedFeatures(features), nClusters, maxIterations, epsilon,
                        "Daltetra DSS. Project: " + projectKey);
        LimitedTo200QueryExecutor.executeQuery(connectionName, sql, authCtx, projectKey);
    }
}
