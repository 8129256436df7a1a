/*
 * Checks the settings of join-like recipes and records the problems as fatal errors or warnings on
 * the step status objects passed in. validateOutputSchema checks the selected output columns and,
 * only when no duplicate names exist, builds the output schema inside a read transaction. The
 * static helpers check that each joined dataset and its schema can be found, flag cross joins, and
 * look up a column by name. They also compare what each SQL-based engine can do with the joins in
 * use. The instance methods rely on the stored auth context and transaction service, while the
 * static helpers use only their arguments.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeStatusComputer;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

public class JoinLikeStatusUtils {

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.dataflow.exec.joinlike");

    private final AuthCtx authCtx;
    private final TransactionService transactionService;

    public JoinLikeStatusUtils(AuthCtx authCtx, TransactionService transactionService) {
        this.authCtx = authCtx;
        this.transactionService = transactionService;
    }

    /**
     * Any exception thrown along the way, including from validateSelectedColumns, reaches the
     * outer catch and is recorded as a single fatal error. This means the output schema is never
     * built after a failure.
     */
    public void validateOutputSchema(JoinLikeRecipeStatus status, JoinLikeRecipePayloadParams<?, ?, ?> params, boolean caseInsensitive, String payload, JobActivity activity) {
        try {
            params.validateSelectedColumns();

            // Only if selectedColumns is valid
            if (!status.getSelectedColumns().anyFatal()) {
                // Warn when a selectable input dataset has no selected column
                int[] selectedColumnsCounts = new int[params.getVirtualInputs().size()];
                // Counts the selected columns per input, using cd.table as an index into the
                // virtual inputs. An index outside that range throws, and the outer catch turns it
                // into a fatal error.
                for (ColumnDesc cd : params.getSelectedColumns()) {
                    selectedColumnsCounts[cd.table]++;
                }

                for (int i = 0; i < params.getVirtualInputs().size(); i++) {
                    // An input warns only when none of its columns is selected and the params say
                    // its columns can be selected at all. For example, with counts [3, 0], only
                    // input 1 can warn.
                    if (selectedColumnsCounts[i] == 0 && params.areInputColumnsSelectable(i)) {
                        String datasetName = params.getVirtualInputs().get(i).name;
                        // In AUTO_NON_CONFLICTING mode, an empty selection means every column
                        // clashed with another name, so the message suggests adding a prefix.
                        if (params.getVirtualInputs().get(i).outputColumnsSelectionMode == JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING) {
                            status.getSelectedColumns().withWarningV(RecipeCodes.WARN_RECIPE_JOIN_NO_SELECTED_COLUMN_IN_DATASET, "No column from '%s' was selected as they all conflicted. You may want to set a prefix to dedup columns", datasetName);
                        } else {
                            status.getSelectedColumns().withWarningV(RecipeCodes.WARN_RECIPE_JOIN_NO_SELECTED_COLUMN_IN_DATASET, "No column from '%s' is selected", datasetName);
                        }
                    }
                }
            }

            // Duplicates are checked even when a fatal error was already set above, because the
            // warning block is skipped but this step is not.
            List<Duplicate> duplicates = JoinRecipeStatusComputer.getDuplicateColumns(params.getSelectedColumns(), caseInsensitive);
            if (!duplicates.isEmpty()) {
                status.getSelectedColumns().duplicates = duplicates;
                // Each duplicate adds its own fatal error naming column1, so two clashing names
                // produce two errors.
                for (Duplicate dup : duplicates) {
                    logger.error("Duplicate column names");
                    status.getSelectedColumns().withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_SELECTED, "Duplicate column name: '" + dup.column1 + "'");
                }
            } else {
                // The read transaction covers only the schema computation, and try-with-resources
                // closes it even when initOutputSchema throws.
                try (Transaction t = transactionService.beginRead()) {
                    status.initOutputSchema(authCtx, activity, payload);
                }
            }
        } catch (Exception e) {
            // The message includes the messages of the nested causes, so the reason shown to the
            // user is not only the outer exception's text.
            logger.error("Invalid selected columns", e);
            status.getSelectedColumns().withFatalV(RecipeCodes.ERR_RECIPE_JOIN_INVALID_SELECTED, "%s", ExceptionUtils.getMessageWithCauses(e));
        }
    }

    // Try getting the SchemaColumn from its name as a column or virtual column
    public static SchemaColumn getSchemaColumn(JoinInputDescBase input1, Schema schema1, final String columnName, RecipeStatus.StepStatus status) {
        // Returns null when the lookup throws IllegalArgumentException, after adding a fatal error
        // to the given status, so callers must check for null. Other exception types are not
        // caught here.
        SchemaColumn sc1 = null;
        try {
            sc1 = ExpressionUtils.getSchemaColumn(columnName, schema1, input1.computedColumns);
        } catch (IllegalArgumentException e) {
            status.withFatalV(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Dataset %s has no column %s: %s", input1.name, columnName, ExceptionUtils.getMessageWithCauses(e));
        }
        return sc1;
    }

    /**
     * table1 and table2 of each join are indices into virtualInputs, and each input's name is
     * looked up in datasetsMap. A missing dataset or schema adds one fatal error per occurrence,
     * so an input used by several joins can report the same error more than once.
     */
    @VisibleForTesting
    public static void basicJoinsCheck(RecipeStatus.StepStatus stepStatus, Map<String, Dataset> datasetsMap, List<? extends JoinDescBase<?>> joins, List<? extends JoinInputDescBase> virtualInputs) {
        boolean usedCrossJoin = false;
        for (JoinDescBase<?> join : joins) {
            JoinInputDescBase input1 = virtualInputs.get(join.table1);
            JoinInputDescBase input2 = virtualInputs.get(join.table2);
            // Once one join is CROSS, the flag stays true for the rest of the loop.
            usedCrossJoin = usedCrossJoin || join.type == JoinType.CROSS;

            Dataset ds1 = datasetsMap.get(input1.name);
            Dataset ds2 = datasetsMap.get(input2.name);
            if (ds1 == null) stepStatus.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input1.name);
            if (ds2 == null) stepStatus.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input2.name);
            // A schema is checked only when both datasets were found, so a missing dataset never
            // also reports a missing schema.
            if (ds1 != null && ds2 != null) {
                Schema schema1 = ds1.getSchema();
                Schema schema2 = ds2.getSchema();
                if(schema1 == null) stepStatus.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input1.name);
                if(schema2 == null) stepStatus.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input2.name);
            }
        }
        // The cross join warning is added once, however many cross joins there are.
        if (usedCrossJoin) {
            stepStatus.withWarning(RecipeCodes.WARN_RECIPE_JOIN_EXPENSIVE, "Cross join may result in a very large output");
        }
    }

    /**
     * The goal is to inform the user if an engine that can operate the recipe is expected to exist but currently not selectable
     * For example, if it is a Hive or Impala recipe but its settings do not allow it
     * It does not warn about the DSS engine
     */
    public static void warnIfExpectedEngineIsNotSelectable(List<Dataset> sources, List<VisualSQLRecipesBaseService.SQLBasedEngineStatus> engines, RecipeStatus.StepStatus status) {
        // getExpectedEngine returns "SQL", "HIVE" or "DSS". A "DSS" result never leads to a
        // warning below.
        String expectedEngine = getExpectedEngine(sources);

        // The Hive and Impala reasons are collected first and reported after the loop, because
        // warning about one of them depends on whether the other can also be selected.
        String cannotUseHiveReason = null;
        String cannotUseImpalaReason = null;
        for (VisualSQLRecipesBaseService.SQLBasedEngineStatus engine : engines) {
            if (!engine.isSelectable) {
                if ("HIVE".equals(engine.type)) {
                    cannotUseHiveReason = engine.statusMessage;
                } else if ("IMPALA".equals(engine.type)) {
                    cannotUseImpalaReason = engine.statusMessage;
                } else {
                    // For any other engine type, a warning is added only when the expected engine
                    // is "SQL" and this engine's type is exactly "SQL". For example, an
                    // unselectable engine of type "SPARK" adds nothing.
                    if ("SQL".equals(expectedEngine)) {
                        //for other types, the reason is only relevant if it is the expected engine
                        if (engine.type.equals(expectedEngine)) {
                            status.withWarning(RecipeCodes.WARN_RECIPE_JOIN_NOT_IN_DATABASE, engine.statusMessage);
                        }
                    }
                }
            }
        }

        // For Hive/Impala, we only inform if both are not selectable
        if ("HIVE".equals(expectedEngine)) {
            // If either Hive or Impala can still be selected, no warning is added, since the join
            // can still run on the other one.
            if (cannotUseHiveReason != null && cannotUseImpalaReason != null) {
                status.withWarning(RecipeCodes.WARN_RECIPE_JOIN_NOT_IN_DATABASE, "Hive engine not available: " + cannotUseHiveReason);
                status.withWarning(RecipeCodes.WARN_RECIPE_JOIN_NOT_IN_DATABASE, "Impala engine not available: " + cannotUseImpalaReason);
            }
        }
    }

    /**
     * The first SQL dataset returns "SQL" at once, whatever came before it. Otherwise the result
     * is "HIVE" if any dataset can use HDFS, and "DSS" if none can or the list is empty. For
     * example, [HDFS, SQL] gives "SQL", and [HDFS, other] gives "HIVE".
     */
    private static String getExpectedEngine(List<Dataset> sources) {
        String result = "DSS";
        for (Dataset dataset : sources) {
            if (DatasetInspector.isSQL(dataset)) {
                return "SQL";
            } else if (DatasetInspector.canHDFS(dataset)) {
                result = "HIVE";
            }
        }
        return result;
    }

    /**
     * Every FULL join marks the engine status as ERROR, but a fatal error on the step is added
     * only when this engine is the selected one. This way an unselected engine shows as unusable
     * without blocking the recipe.
     */
    public static void checkFullOuterJoinSupport(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, boolean engineIsSelected, List<? extends JoinDescBase<?>> joins, RecipeStatus.StepStatus status) {
        if (!engine.canFullOuterJoin) {
            for (JoinDescBase<?> join : joins) {
                if (join.type == JoinType.FULL) {
                    String msg = "FULL OUTER join not supported";
                    engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                    if (engineIsSelected) {
                        status.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                    }
                }
            }
        }
    }

    /**
     * Works like checkFullOuterJoinSupport, but the trigger is any join with an implicit or
     * explicit right limit, and it applies to engines that cannot deduplicate join matches.
     */
    public static void checkJoinMatchDeduplication(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, boolean engineIsSelected, RecipeStatus.StepStatus status, List<? extends JoinDescBase<?>> joins) {
        if (!engine.canDeduplicateJoinMatches) {
            for (JoinDescBase<?> join : joins) {
                if (join.hasImplicitOrExplicitRightLimit()) {
                    String msg = "cannot deduplicate join matches";
                    engine.setStatus(msg, RecipeEngineStatus.WarningLevel.ERROR);
                    if (engineIsSelected) {
                        status.withFatal(RecipeCodes.ERR_RECIPE_JOIN_INVALID_JOIN, msg);
                    }
                }
            }
        }
    }
}
