/*
 * Runs a join recipe for one output role through the inherited multi-engine runner. setPayload
 * stores the raw payload and parses it into join parameters against the recipe model. Both
 * initBuiltinExecutor and generateSQL read that payload, so it must be set before either is
 * called. For the built-in engine, a separate builtin runner gets the same activity, role,
 * container flag and payload, is initialised, and becomes the executor. For SQL engines, the
 * selected engine is recomputed, column-name case handling is decided, and the join helper
 * produces the SQL text.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class JoinRecipeSingleOutputRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {

    @Autowired
    private JobAuthCtxService authCtxService;
    private JoinRecipeHelper joinHelper = new JoinRecipeHelper();
    private JoinRecipePayloadParams params;

    /**
     * Passed unchanged both to the builtin runner and to SQL generation.
     */
    private JoinOutputRole role;
    /**
     * Read only when initBuiltinExecutor runs, so calling setIsRunningInContainer afterwards does
     * not reach a builtin runner that already exists.
     */
    private boolean isRunningInContainer;

    public JoinRecipeSingleOutputRunner(JobActivity activity, JoinOutputRole role) {
        super(activity);
        this.role = role;
    }

    public JobActivity getActivity() {
        return activity;
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Override
    protected boolean preRunSchemaPropagationAlreadyDone() {
        return true;
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // Parsed here so that generateSQL can use the parameters without parsing the payload
        // again.
        params = joinHelper.loadParams(payload, recipe.getModel());
    }

    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {
        JoinRecipeBuiltinRunner builtinRunner = new JoinRecipeBuiltinRunner(activity, role);
        // The builtin runner is created with new rather than by Spring, so it is autowired here
        // before use.
        SpringUtils.getInstance().autowire(builtinRunner);
        if (isRunningInContainer) {
            builtinRunner.setIsRunningInContainer();
        }
        // The container flag and payload are handed over before init, so the builtin runner has
        // them during initialisation.
        builtinRunner.setPayload(payload);
        builtinRunner.init();
        executor = builtinRunner;
    }

    @Override
    public String generateSQL(SQLDialect dialect) throws Exception {
        // The engine is recomputed here from the model and payload, ignoring partitions, rather
        // than passed in by the caller.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = new JoinRecipeStatusComputer(recipe.getModel(), payload)
            .fastStatusIgnorePartitions(authCtxService.getAuthCtx())
            .getSelectedSQLBasedEngine();
        boolean mustLowerCaseColumnsNames = visualRecipesBaseService.mustLowerCaseColumnsNames(params, selectedEngine);
        // && binds tighter than ||. Example: if lower-casing is not required but the dialect
        // reports case-insensitive columns, the result is still true. With a null dialect, only
        // the lower-casing flag counts.
        boolean caseInsensitive = mustLowerCaseColumnsNames || dialect != null && dialect.hasCaseInsensitiveColumns();
        joinHelper.initInputDatasets(activity, params, false, dialect, caseInsensitive);
        return joinHelper.generateSQL(authCtxService.getAuthCtx(), activity, dialect, params, mustLowerCaseColumnsNames, role);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipe.join");

}
