/*
 * Adapts one recipe to a SPARK, SQL or CDE pipeline. The constructor stores the recipe and
 * payload, runs the initialize hook and records the engine type that the pipeline kind expects. It
 * then calls the matching initializeFor* hook, which subclasses use to load the pipeline start and
 * merge flags. Later, buildPipelineability combines the subclass checks with the engine, container
 * and metastore rules to decide whether the recipe may join a pipeline. buildPipelineElt,
 * generateSqlQueries and setPipelineability dispatch to subclass hooks to emit a Spark element,
 * SQL queries or updated flags.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

public abstract class RecipePipelineHelper {

    public enum PipelineType {
        SPARK, SQL, CDE
    }

    protected final CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    protected final PipelineType pipelineType;
    /**
     * Engine type that getEngineType must return for isValidEngine to hold; the constructor sets
     * it from pipelineType, and CDE expects "DSS" rather than its own name.
     */
    private String expectedEngineType;
    /**
     * Returned by engineType when the status cannot be computed; it matches none of the expected
     * engine types, so such a recipe fails isValidEngine.
     */
    static final String UNKNOWN_ENGINE = "Unknown";
    protected final AuthCtx authCtx;

    protected final SerializedRecipe recipe;
    protected final String payload;
    /**
     * Read once per helper from the dku.spark.pipelines.allowGlobalMetastore parameter, defaulting
     * to false; only isMetastoreFlagOK reads it, and only for SPARK pipelines.
     */
    private final boolean allowGlobalMetastore;
    /**
     * Holds the container config for CDE pipelines; it stays null for the other types and when
     * retrieval fails, and a null value makes a CDE recipe not pipelineable.
     */
    protected ContainerExecRuntimeConfig containerConfig;

    RecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        this.cdeCompatibilityCheckerService = cdeCompatibilityCheckerService;
        this.authCtx = authCtx;
        this.recipe = recipe;
        this.payload = payload;
        this.pipelineType = pipelineType;
        this.allowGlobalMetastore = ApplicationConfigurator.getParams().getBoolParam("dku.spark.pipelines.allowGlobalMetastore", false);

        // Runs before the type switch so a subclass can parse its params here for the
        // initializeFor* hooks; authCtx, recipe and payload are already assigned. This call and
        // the hooks run inside the superclass constructor, so subclass field initializers have not
        // run yet.
        this.initialize(jobActivity);

        switch(this.pipelineType) {
            case SPARK: {
                expectedEngineType = "SPARK";
                initializeForSpark();
                break;
            }
            case SQL: {
                expectedEngineType = "SQL";
                initializeForSql();
                break;
            }
            case CDE: {
                expectedEngineType = "DSS";
                try {
                    // A failure to fetch the config is logged and becomes a null containerConfig
                    // instead of failing construction, so the helper is still built but
                    // isPipelineable rejects it.
                    containerConfig = cdeCompatibilityCheckerService.getContainerConfig(false, authCtx, new WarningsContext(), getContainerSelection(), recipe, payload);
                } catch (IOException | DKUSecurityException e) {
                    logger.warnV("Cannot retrieve container config for CDE for %s : %s", recipe.getFullId(), ExceptionUtils.getMessageWithCauses(e));
                    containerConfig = null;
                }
                initializeForCde();
                break;
            }
            default:
                throw new IllegalStateException(String.format("%s is not supported. Only Spark, Sql and CDE pipelines are.", this.pipelineType));
        }
    }

    protected void initialize(JobActivity jobActivity) {

    }

    protected abstract ContainerExecSelection getContainerSelection();

    protected abstract void initializeForSpark();

    protected abstract void initializeForSql();

    protected abstract void initializeForCde();

    /**
     * Asks the recipe's status computer, ignoring partitions, which engine it selects. Any
     * exception is logged and yields UNKNOWN_ENGINE, so a recipe whose status fails counts as
     * running on no valid engine.
     */
    protected String engineType(){
        RecipeMeta meta = RecipeRegistry.getMeta(recipe.type);
        try {
            RecipeStatus status = meta.buildStatusComputer(recipe, payload).fastStatusIgnorePartitions(authCtx);
            RecipeEngineStatus es = status.selectedEngine;
            return es.type;
        } catch (Exception e) {
            logger.warnV(e, "Unable to get engine type for recipe %s", recipe.getDisplayName());
            return UNKNOWN_ENGINE;
        }
    }

    /**
     * Reports the start and merge flags loaded by initializeFor* only when the recipe is
     * pipelineable; otherwise it returns the shared NOT_PIPELINEABLE value.
     */
    PipelineabilityEvaluator.Pipelineability buildPipelineability() {
        if (isPipelineable()) {
            return new PipelineabilityEvaluator.Pipelineability(allowPipelineStart, allowPipelineMerge);
        } else {
            return PipelineabilityEvaluator.NOT_PIPELINEABLE;
        }
    }

    /**
     * build the {@link SparkPipelineDef.SparkPipelineElt}
     *
     * @param activity  - the activity used to retrieve the recipe definition to translate
     * @param gatherer  - used to fill the SparkPipelineElt
     */
    SparkPipelineDef.SparkPipelineElt buildPipelineElt(JobActivity activity, ResourcesGatherer gatherer) throws Exception {
        // Lets a subclass verify its state before anything is built; the base version checks
        // nothing.
        assertConfiguration();

        SparkPipelineDef.SparkPipelineElt elt = new SparkPipelineDef.SparkPipelineElt();
        SparkSQLDialect dialect = new SparkSQLDialect();

        elt.type = recipe.type;
        finalizeElt(elt, activity, dialect, gatherer);
        return elt;
    }

    /**
     * By default this returns one element wrapping the single query from generateSqlQuery; a
     * subclass that needs setup or teardown queries overrides this method instead.
     */
    List<SqlPipelineElement> generateSqlQueries(JobActivity activity, SQLDialect dialect) throws Exception {
        return ImmutableList.of(new SqlPipelineElement(activity, this.generateSqlQuery(activity, dialect)));
    }

    /**
     * Build an SQL query.
     *
     * @param activity  - the activity used to retrieve the recipe definition to translate
     * @param dialect   - the SQL dialect to generate the query for
     * @return the SQL query
     */
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Base behaviour for recipes that cannot be translated to SQL; SQL-capable subclasses
        // override it.
        throw new IllegalStateException(String.format("Recipe is not SQL pipelineable: %s", recipe.type));
    }

    boolean getGlobalMetastoreFromRecipeActivity() {
        assertConfiguration();
        return useGlobalMetastore();
    }

    SparkOverrideConfig getSparkConfFromRecipeActivity() {
        assertConfiguration();
        return sparkConfig();
    }

    AbstractSparkRecipeParams.SparkExecutionEngine getSparkExecutionEngineFromRecipeActivity() {
        assertConfiguration();
        return sparkExecutionEngine();
    }

    /**
     * The base versions allow the flags to be set for every pipeline type; a subclass can override
     * one of them to refuse.
     */
    boolean canSetSparkPipelineability() {
        return true;
    }

    boolean canSetSqlPipelineability() {
        return true;
    }

    boolean canSetCdePipelineability() {
        return true;
    }

    /**
     * Dispatches on the type fixed at construction; the default branch is reached only by an enum
     * constant other than the three handled here.
     */
    public boolean canSetPipelineability() {
        switch(pipelineType) {
            case SPARK: {
                return canSetSparkPipelineability();
            }
            case SQL: {
                return canSetSqlPipelineability();
            }
            case CDE: {
                return canSetCdePipelineability();
            }
            default:
                throw new IllegalStateException(String.format("%s is not supported. Only Spark, Sql and CDE pipelines are.", pipelineType));
        }
    }

    abstract String setSparkPipelineability(boolean allowStart, boolean allowMerge);

    abstract String setSqlPipelineability(boolean allowStart, boolean allowMerge);

    abstract String setCdePipelineability(boolean allowStart, boolean allowMerge);

    /**
     * Returns whatever string the per-type setter produces; the Shaker helper, for example,
     * returns the payload unchanged.
     */
    public String setPipelineability(boolean allowStart, boolean allowMerge) {
        switch(pipelineType) {
            case SPARK: {
                return setSparkPipelineability(allowStart, allowMerge);
            }
            case SQL: {
                return setSqlPipelineability(allowStart, allowMerge);
            }
            case CDE: {
                return setCdePipelineability(allowStart, allowMerge);
            }
            default:
                throw new IllegalStateException(String.format("%s is not supported. Only Spark, Sql and CDE pipelines are.", pipelineType));
        }
    }

    protected void assertConfiguration() {};

    protected boolean forcePipelinableForTests() {
        return false;
    }

    protected abstract String getEngineType();

    /**
     * Example: a SQL helper whose getEngineType reports "SPARK" fails here, as does any recipe
     * whose engine lookup fell back to "Unknown".
     */
    boolean isValidEngine() {
        return expectedEngineType.equals(getEngineType());
    }

    protected abstract boolean isValidConfiguration();

    protected abstract boolean useGlobalMetastore();

    protected abstract void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception;

    protected abstract SparkOverrideConfig sparkConfig();

    protected abstract AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine();

    /**
     * A test override skips every check; otherwise all four conditions must hold. The CDE and
     * SPARK clauses are vacuous for the other types: a SQL recipe needs only a valid configuration
     * and engine. Because of short-circuiting, useGlobalMetastore is called only for SPARK
     * helpers.
     */
    private boolean isPipelineable() {
        if (forcePipelinableForTests()) {
            return true;
        }
        return isValidConfiguration()
                && isValidEngine()
                && (!PipelineType.CDE.equals(pipelineType) || containerConfig != null)
                && (!PipelineType.SPARK.equals(pipelineType) || isMetastoreFlagOK());
    }

    /**
     * Gives false only when the recipe wants the global metastore and the instance parameter
     * forbids it, i.e. useGlobalMetastore true with allowGlobalMetastore false.
     */
    private boolean isMetastoreFlagOK() {
        return !useGlobalMetastore() || this.allowGlobalMetastore;
    }

    /**
     * Loaded from the recipe params by the subclass's initializeFor* hook; buildPipelineability
     * reports them only for a pipelineable recipe.
     */
    boolean allowPipelineStart;
    boolean allowPipelineMerge;

    protected static DKULogger logger = DKULogger.getLogger("dku.flow.compute.pipeline.evaluator");
}
