/*
 * Runs clustering scoring as one SQL query on the target database. getQueryBunch gets the job's
 * auth context and sets flags that describe the generated query. It then asks
 * ClusteringRecipesService for the scoring SQL in the connection's dialect and wraps it in a
 * QueryBunch.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.sql.NonLoopingSQLEngineVisualRecipeRunner;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

public class SQLClusteringRecipeSubrunner extends NonLoopingSQLEngineVisualRecipeRunner {
    private final FullModelId fmi;
    private final ClusteringScoringRecipePayloadParams desc;

    /**
     * Package-private; the model id and scoring description are fixed for the subrunner's
     * lifetime.
     */
    SQLClusteringRecipeSubrunner(JobActivity activity, FullModelId fmi, ClusteringScoringRecipePayloadParams desc) {
        super(activity);
        this.fmi = fmi;
        this.desc = desc;
    }

    @Override
    protected QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception {
        AuthCtx authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        // The flags declare that the generated query carries no comments and no union or extra
        // select, and that no execution plan is needed; they are set on every call.
        sqlQueryIsCommentFree = true;
        sqlQueryMayContainUnionOrSelect = false;
        needExecutionPlan = false;

        String query = ClusteringRecipesService.getSqlQuery(authCtx, activity, desc, fmi, conn.getDialect());

        return new QueryBunch(query);
    }

}
