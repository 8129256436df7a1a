/*
 * Scores a model in SQL by building a single query through PredictionRecipesService and returning
 * it to the parent SQL engine runner, which runs it. The query depends on the scoring payload, the
 * model id, the predicted columns schema and the connection's SQL dialect. The job's auth context
 * is looked up from the Spring context on each call.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

public class SQLPredictionRecipeSubrunner extends NonLoopingSQLEngineVisualRecipeRunner {
    private final FullModelId fmi;
    final TabularPredictionScoringRecipePayloadParams desc;
    private final Schema predictedColumns;

    SQLPredictionRecipeSubrunner(JobActivity activity, FullModelId fmi, Schema predictedColumns, TabularPredictionScoringRecipePayloadParams desc) {
        super(activity);
        this.fmi = fmi;
        this.predictedColumns = predictedColumns;
        this.desc = desc;
    }

    /**
     * The three flags are fields of the parent runner; they are set on every call, before the
     * query is built, and their effect lies in that parent.
     */
    @Override
    protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
        // The auth context comes from the job's auth service bean rather than from a constructor
        // argument.
        AuthCtx authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        sqlQueryIsCommentFree = true;
        sqlQueryMayContainUnionOrSelect = false;
        needExecutionPlan = false;
        // The query is built for the connection's own dialect, so one payload produces different
        // SQL on different databases.
        return new QueryBunch(PredictionRecipesService.getSqlQuery(authCtx, activity, desc, fmi, predictedColumns, conn.getDialect()));
    }

}
