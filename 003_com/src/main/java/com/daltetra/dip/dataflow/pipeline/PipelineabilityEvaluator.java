/*
 * Decides whether a job activity or a flow recipe may start a pipeline of the configured type, and
 * whether it may be merged into one, returning a Pipelineability with those two flags. Each entry
 * point wraps its subject in an anonymous AbstractPipelineabilityEvaluator that supplies the SQL
 * checks, a logging id and a RecipePipelineHelper. buildPipelineability then runs the shared
 * decision: SQL pipelines must first pass the full-SQL and flavor checks, and the helper built by
 * RecipePipelineHelperFactory gives the final answer. IOExceptions and helper failures fall back
 * to NOT_PIPELINEABLE instead of propagating.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class PipelineabilityEvaluator {
    /**
     * Null until the constructor's autowire call; the anonymous evaluators pass it to
     * ServiceUtils.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Decides whether buildPipelineability runs the SQL-specific checks; the same value configures
     * the helper factory.
     */
    private final RecipePipelineHelper.PipelineType pipelineType;
    private RecipePipelineHelperFactory recipePipelineHelperFactory;

    /**
     * Shared refusal returned on every failure path, with both start and merge false.
     */
    public static final Pipelineability NOT_PIPELINEABLE;

    private static DKULogger logger;

    static {
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
        NOT_PIPELINEABLE = new Pipelineability(false, false);
        logger = DKULogger.getLogger("dku.flow.compute.pipelines.evaluator");
    }

    public PipelineabilityEvaluator(RecipePipelineHelper.PipelineType pipelineType) {
        // The evaluator is created with new, so injection happens here and must precede any use of
        // datasetsDAO.
        SpringUtils.getInstance().autowire(this);
        this.pipelineType = pipelineType;
        this.recipePipelineHelperFactory = new RecipePipelineHelperFactory(pipelineType);
    }

    /**
     * start allows the subject to begin a pipeline, merge allows it to be merged into an existing
     * one.
     */
    public static class Pipelineability extends InfoMessage.InfoMessages {
        public final boolean start;
        public final boolean merge;

        Pipelineability(boolean start, boolean merge) {
            this.start = start;
            this.merge = merge;
        }
    }

    /**
     * Non-static inner class, so subclasses read the enclosing pipelineType, datasetsDAO and
     * recipePipelineHelperFactory.
     */
    abstract class AbstractPipelineabilityEvaluator {
        AuthCtx authCtx;

        AbstractPipelineabilityEvaluator(AuthCtx authCtx) {
            this.authCtx = authCtx;
        }

        abstract boolean canFullSQL() throws IOException, DKUSecurityException;
        abstract DatasetInspector.SQLAbleFlavor getSQLAbleFlavor() throws IOException, DKUSecurityException;
        abstract String getId();
        abstract RecipePipelineHelper recipePipelineHelper() throws Exception;

        Pipelineability buildPipelineability() throws DKUSecurityException {
            if (pipelineType == RecipePipelineHelper.PipelineType.SQL) {
                try {
                    // A false result means sources and targets do not all use the same DB
                    // connection.
                    if (!canFullSQL()) {
                        logger.infoV("Activity %s does not run in full SQL mode (all sources and targets must use the same DB connection)", getId());
                        return NOT_PIPELINEABLE;
                    }
                    DatasetInspector.SQLAbleFlavor flavor = getSQLAbleFlavor();
                    // Only REAL_SQL and TRINO flavors go on; any other flavor returns
                    // NOT_PIPELINEABLE.
                    if (flavor != DatasetInspector.SQLAbleFlavor.REAL_SQL && flavor != DatasetInspector.SQLAbleFlavor.TRINO) {
                        logger.infoV("Activity %s does not run in full SQL mode (%s is not pipelineable)", getId(), flavor);
                        return NOT_PIPELINEABLE;
                    }
                } catch (IOException e) {
                    logger.warnV(e, "Failed to determine if activity %s can run full SQL, fallback to non pipelineable", getId());
                    return NOT_PIPELINEABLE;
                }
            }

            // Non-SQL pipeline types reach this directly; any exception while building or asking
            // the helper, security ones included, yields NOT_PIPELINEABLE.
            try {
                return recipePipelineHelper().buildPipelineability();
            } catch (Exception e) {
                logger.warn("Failed to compute engine for recipe, fallback to non-pipelineable", e);
                return NOT_PIPELINEABLE;
            }
        }
    }

    /**
     * Activity variant: after the shared decision it can further withdraw merging based on the
     * activity's targets.
     */
    Pipelineability isPipelineable(final JobActivity activity, AuthCtx authCtx) throws DKUSecurityException {
        Pipelineability basePipelineability = new AbstractPipelineabilityEvaluator(authCtx) {
            @Override
            boolean canFullSQL() throws IOException, DKUSecurityException {
                // The activity overload unwraps canUse() from a result object, while the flow
                // recipe overload receives a boolean directly.
                return ServiceUtils.canFullSQL(authCtx, activity, datasetsDAO).canUse();
            }

            @Override
            DatasetInspector.SQLAbleFlavor getSQLAbleFlavor() throws IOException, DKUSecurityException {
                return ServiceUtils.getSQLAbleFlavor(authCtx, activity, datasetsDAO);
            }

            @Override
            String getId() {
                return activity.id();
            }

            @Override
            RecipePipelineHelper recipePipelineHelper() throws Exception {
                return recipePipelineHelperFactory.build(activity, authCtx);
            }
        }.buildPipelineability();
        // If one of the activity targets is not NORMAL, disallow merging into a pipeline
        for (FlowComputable target : activity.getSubgraph().getTargets()) {
            // The first target whose rebuild behavior is not NORMAL keeps start but forbids merge,
            // e.g. a base of (true, true) becomes (true, false).
            try {
                if (target.getRebuildBehavior() != SerializedDataset.RebuildBehavior.NORMAL) {
                    return new Pipelineability(basePipelineability.start, false);
                }
            } catch (IOException e) {
                // A failed check discards the base result entirely, even a start of true.
                logger.warn("Unable to check rebuild behavior of " + target.getFullId() + ". Considering not pipelineable", e);
                return NOT_PIPELINEABLE;
            }
        }

        return basePipelineability;
    }

    /**
     * Flow recipe variant: builds the helper from the recipe model and applies no rebuild-behavior
     * check.
     */
    public Pipelineability isPipelineable(final FlowRecipe flowRecipe, AuthCtx authCtx) throws DKUSecurityException {
        return new AbstractPipelineabilityEvaluator(authCtx) {
            @Override
            boolean canFullSQL() throws IOException, DKUSecurityException {
                return ServiceUtils.canFullSQL(authCtx, flowRecipe, datasetsDAO);
            }

            @Override
            DatasetInspector.SQLAbleFlavor getSQLAbleFlavor() throws IOException, DKUSecurityException {
                return ServiceUtils.getSQLAbleFlavor(authCtx, flowRecipe, datasetsDAO);
            }

            @Override
            String getId() {
                return flowRecipe.getFullId();
            }

            @Override
            RecipePipelineHelper recipePipelineHelper() throws Exception {
                return recipePipelineHelperFactory.build(flowRecipe.getModel(), authCtx);
            }
        }.buildPipelineability();
    }
}
