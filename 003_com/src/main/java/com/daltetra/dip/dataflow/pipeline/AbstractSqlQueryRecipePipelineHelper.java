/*
 * Base for pipeline helpers of SQL query recipes. It selects no container. A configuration is
 * valid only when isValidConfiguration is set and the payload splits into a single query that is
 * its last SELECT.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;

public abstract class AbstractSqlQueryRecipePipelineHelper extends RecipePipelineHelper {
    protected SQLDialect dialect;

    /**
     * Set by subclasses. When false, isValidConfiguration() returns false without touching
     * dialect.
     */
    boolean isValidConfiguration;

    AbstractSqlQueryRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
                                         PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return null;
    }

    @Override
    protected boolean isValidConfiguration() {
        if (!isValidConfiguration) {
            return false;
        }
        // dialect must be set by this point. Example: a payload the splitter cuts into two queries
        // fails the length check, and a single query passes only if findLastSelectStatement
        // reports it at index 0.
        Splitter splitter = dialect.getSplitter();
        String[] queries = splitter.split(payload);
        return queries.length == 1 && SQLUtils.findLastSelectStatement(queries, splitter) == 0;
    }
}
