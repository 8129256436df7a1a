/*
 * Decides whether a recipe may write to a BigQuery dataset, and throws when it may not.
 * validateRecipe first checks whether any output is a BigQuery dataset. If so, the recipe passes
 * when every BigQuery output connection has auto fast path turned on. Otherwise the recipe type
 * picks the allowed input dataset types, and every readable input must match one of them.
 * isBigQueryOutputConnectionAllowed applies the same type rules to a single connection and returns
 * a boolean instead of throwing. Every dataset lookup goes through getDataset, which uses
 * whichever of the two sources the constructor supplied.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.FastPathDatasetTypeStraightener;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Use this class to validate recipes that define BigQuery dataset as output.
 */
public class BigQueryRecipeValidator {

    /**
     * List of all the supported recipes that allow BigQuery inputs/outputs
     */
    public static final List<RecipeMeta> SUPPORTED_BIG_QUERY_IN_OUT_RECIPE = ImmutableList.of(
            AutoFeatureGenerationRecipeMeta.META,
            SamplingRecipeMeta.META,
            GroupingRecipeMeta.META,
            DistinctRecipeMeta. META,
            WindowRecipeMeta.META,
            JoinRecipeMeta.META,
            SplitRecipeMeta.META,
            TopNRecipeMeta.META,
            SortRecipeMeta.META,
            PivotRecipeMeta.META,
            VStackRecipeMeta.META,
            SQLQueryRecipeMeta.META,
            SQLScriptRecipeMeta.META,
            ShakerRecipeMeta.META,
            PythonRecipeMeta.META);


    /**
     * Set only by the constructor that takes it; getDataset falls back to it when datasetsDAO is
     * null.
     */
    private ComputableFromRefService cfrService;
    /**
     * When set, getDataset uses it and never consults cfrService.
     */
    private DatasetsDAO datasetsDAO;

    public BigQueryRecipeValidator(DatasetsDAO datasetsDAO) {
        this.datasetsDAO = datasetsDAO;
    }

    public BigQueryRecipeValidator(ComputableFromRefService cfrService) {
        this.cfrService = cfrService;
    }

//----------------------------------------
// Validation
//----------------------------------------

    /** Validate the recipe with the associated meta
     */
    public void validateRecipe(SerializedRecipe recipe, AuthCtx authCtx) {
        Preconditions.checkNotNull(recipe, "recipe cannot be null");
        // The meta is looked up from the recipe's type string; if the registry yields null, the
        // checkNotNull in the other overload throws.
        validateRecipe(RecipeRegistry.getMeta(recipe.type), recipe, authCtx);
    }

    /**
     * Validate the recipe, with the recipe meta.
     */
    public void validateRecipe(RecipeMeta recipeMeta, SerializedRecipe recipe, AuthCtx authCtx) {
        Preconditions.checkNotNull(recipeMeta, "recipeMeta cannot be null");
        Preconditions.checkNotNull(recipe, "recipe cannot be null");

        // Recipes with no BigQuery output return without any further check.
        if (hasBigQueryDatasetAsOutput(recipe)) {
            // Auto fast path on every BigQuery output connection makes the input types irrelevant,
            // so the type rules below are skipped entirely.
            if (allOutputBigQueryConnectionsHaveAutoFastPath(recipe, authCtx)) {
                return;
            }

            // Sync accepts GCS or BigQuery inputs, the recipes in the list and custom code recipes
            // accept BigQuery inputs only, and any other recipe type is rejected outright.
            if (SyncRecipeMeta.META.equals(recipeMeta)) {
                validateInputs(recipe, ImmutableList.of("GCS", "BigQuery"));
            } else if (SUPPORTED_BIG_QUERY_IN_OUT_RECIPE.contains(recipeMeta) || recipeMeta instanceof CustomCodeRecipeMeta) {
                validateInputs(recipe, ImmutableList.of("BigQuery"));
            } else {
                // The message uses the recipe type's display label from its descriptor, not the
                // raw type string.
                throw ErrorContext.icef("Invalid output: BigQuery cannot be used as output in a recipe of type '%s'.", recipeMeta.getRecipeDesc().meta.label);
            }
        }
    }

    /**
     * Throwing counterpart of the boolean input check; it is reached only after a BigQuery output
     * has been found without auto fast path.
     */
    private void validateInputs(SerializedRecipe recipe, List<String> supportedDatasetsTypes) {
        if (hasUnsupportedDatasetTypesAsInput(recipe, supportedDatasetsTypes)) {
            // The allowed types are joined for the message, so ["GCS", "BigQuery"] reads "GCS or
            // BigQuery".
            throw ErrorContext.icef("Invalid input/output combination: To use an output in BigQuery, the input must be in %s.",
                                    Joiner.on(" or ").join(supportedDatasetsTypes));
        }
    }

//----------------------------------------
// Helpers
//----------------------------------------

    /**
     * Define what are the connections authorized, depending on the recipe
     * @param conn the connection
     * @param meta the recipe meta
     * @param recipe the serialized recipe
     * @return true if allowed
     */
    public boolean isBigQueryOutputConnectionAllowed(BigQueryConnection conn, RecipeMeta meta, SerializedRecipe recipe) {
        // Only this one connection's flag counts here, whereas validateRecipe requires the flag on
        // all BigQuery output connections.
        if (conn.params.useAutoFastPath) {
            return true;
        }

        // Same type matrix as validateRecipe: Sync allows GCS or BigQuery inputs, and listed or
        // custom code recipes allow BigQuery only.
        if (SyncRecipeMeta.META.equals(meta)) {
            return !hasUnsupportedDatasetTypesAsInput(recipe, ImmutableList.of("GCS", "BigQuery"));
        } else if (SUPPORTED_BIG_QUERY_IN_OUT_RECIPE.contains(meta) || meta instanceof CustomCodeRecipeMeta) {
            return !hasUnsupportedDatasetTypesAsInput(recipe, ImmutableList.of("BigQuery"));
        } else {
            // Any other recipe type cannot write to a BigQuery connection that lacks auto fast
            // path.
            return false;
        }
    }

    /**
     * Check if the inputs of the recipe are all defined in a given datasets types list.
     */
    private boolean hasUnsupportedDatasetTypesAsInput(SerializedRecipe recipe, List<String> supportedDatasetTypes) {
        // The straightener decides type equivalence, so an input can match an allowed type without
        // its type string being identical.
        FastPathDatasetTypeStraightener datasetTypeStraightener = new FastPathDatasetTypeStraightener();
        // A null input map skips the loop, and the method returns false, meaning the inputs are
        // accepted.
        Map<String, SerializedRecipe.InputRole> inputs = recipe.getInputsUnsafe();

        if (inputs != null) {
            for (SerializedRecipe.InputRole inputRole : inputs.values()) {
                for (SerializedRecipe.RecipeInput input : inputRole.items) {
                    try {
                        // Inputs are resolved relative to the recipe's own project key through the
                        // same lookup used for outputs.
                        SerializedDataset dataset = getDataset(recipe.projectKey, input.ref);
                        // A missing dataset (null) never counts as unsupported; the first readable
                        // input that matches none of the types ends the scan with true.
                        if (dataset != null && !datasetTypeStraightener.isEquivalentTo(Dataset.fromSerializedUnsafe(dataset), supportedDatasetTypes.toArray(new String[0]))) {
                            return true;
                        }

                    } catch (IOException ignored) {
                        // dataset could not be read, skip it
                    }
                }
            }
        }

        // Reached when there are no inputs, or when every readable input matches an allowed type.
        return false;
    }

    /**
     * Check if the output of the recipe is a BigQuery dataset
     */
    private boolean hasBigQueryDatasetAsOutput(SerializedRecipe recipe) {
        Map<String, SerializedRecipe.OutputRole> outputs = recipe.getOutputsUnsafe();

        if (outputs != null) {
            for (SerializedRecipe.OutputRole outputRole : outputs.values()) {
                for (SerializedRecipe.RecipeOutput output : outputRole.items) {
                    // The type is null when the dataset is missing or unreadable, and null never
                    // equals "BigQuery", so such outputs are treated as non-BigQuery.
                    String datasetType = getDatasetType(recipe.projectKey, output.ref);

                    if ("BigQuery".equals(datasetType)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if the BigQuery connection used for all output datasets have a fastpath
     * @param recipe serialized recipe
     * @param authCtx Authenticated context to retrieve the connection
     * @return true if there are no output dataset or datasets with a BQ connection that have the autofastpath, false instead
     */
    private boolean allOutputBigQueryConnectionsHaveAutoFastPath(SerializedRecipe recipe, AuthCtx authCtx) {
        Map<String, SerializedRecipe.OutputRole> outputs = recipe.getOutputsUnsafe();

        if (outputs != null) {
            for (SerializedRecipe.OutputRole outputRole : outputs.values()) {
                for (SerializedRecipe.RecipeOutput output : outputRole.items) {
                    try {
                        SerializedDataset sd = getDataset(recipe.projectKey, output.ref);

                        // A missing output dataset is logged and skipped, so it cannot make the
                        // result false.
                        if (sd == null) {
                            logger.warn("Trying to detect fastpath mechanism, but the current dataset cannot be reach. Skipping it.");
                        } else if ("BigQuery".equals(sd.type)) {
                            // The connection name is read from the dataset params interpreted as a
                            // SQL dataset config.
                            String connection = sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection;
                            // This lookup can throw DKUSecurityException, which the catch below
                            // treats like an unreadable dataset.
                            DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connection);

                            // Only a BigQuery connection with the flag off fails the check; a
                            // connection of any other class is passed over.
                            if (conn instanceof BigQueryConnection && !((BigQueryConnection)conn).params.useAutoFastPath) {
                                return false;
                            }
                        }

                    } catch (IOException | DKUSecurityException ex) {
                        // Both read and permission failures are logged and skipped, so they lean
                        // the result toward true.
                        logger.warn("Trying to detect fastpath mechanism, but the current dataset cannot be reach. Skipping it.", ex);
                    }
                }
            }
        }

        // Returns true when no BigQuery output connection was found with auto fast path off,
        // including when there are no outputs at all.
        return true;
    }

    /**
     * Collapses both a missing dataset and an IOException into null, so callers need no exception
     * handling.
     */
    private String getDatasetType(String projectKey, String inputRef)  {
        try {
            SerializedDataset sd = getDataset(projectKey, inputRef);
            return (sd != null) ? sd.type : null;

        } catch (IOException ex) {
            return null;
        }
    }

    private SerializedDataset getDataset(String projectKey, String inputRef) throws IOException {
        // The DAO path needs a location object, whereas the computable service takes the project
        // key and ref directly.
        if (datasetsDAO != null) {
            // The ref is resolved together with the project key into a location before the DAO
            // lookup.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, inputRef);
            return datasetsDAO.getOrNullUnsafe(loc);
        }

        // Used only when no DatasetsDAO was supplied; like the DAO path, it may return null for an
        // unknown ref.
        return cfrService.getAsDatasetOrNullUnsafe(projectKey, inputRef);
    }

    /**
     * Shared by all instances; it is used only for the fast path detection warnings.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.bigquery");
}
