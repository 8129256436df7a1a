/*
 * Declares a join-like recipe's status: its output schema, set directly or initialized from an
 * auth context and job activity, plus selected columns.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.security.AuthCtx;

public interface JoinLikeRecipeStatus {
    void setOutputSchema(Schema schema);

    ColumnsStepStatus getSelectedColumns();

    /**
     * Declared to throw plain Exception, so callers must catch or propagate it.
     */
    void initOutputSchema(AuthCtx authCtx, JobActivity activity, String appendToJoinOutputName) throws Exception;
}
