/*
 * Detects schema-affecting changes when an evaluation or scoring recipe switches input saved
 * model, or when a saved model moves to another version, and reports or propagates them. The
 * recipe-side entry points read the recipe, payload and saved model inside short read
 * transactions, then read model details after those close, returning warnings or a rewritten
 * payload. The model-side entry point compares custom metric names, the presence of overrides and
 * forecast quantiles between two model versions, and rewrites downstream evaluation recipe
 * payloads that follow the active version. Both public `_NT` methods assert that no transaction is
 * attached on entry.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.docgen.helpers.ModelDetailsBaseUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.SerializedRecipeAndPayload;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecipeSchemaChangeService {

    @Autowired private SavedModelsCRUDService savedModelService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    /**
     * Supplies the read transactions that wrap every DAO and saved model lookup here; model detail
     * reads happen outside them.
     */
    @Autowired private TransactionService transactionService;

    /**
     * Returns the payload JSON to keep for an edited evaluation recipe. When the input model
     * version differs from the stored recipe's and is classical or forecasting, the possible and
     * selected custom metrics are reset to the new version's names. In every other case
     * `scriptData` comes back unchanged.
     */
    public String updateEvalRecipeScriptDataPossibleCustomMetrics_NT(
        final String projectKey,
        final SerializedRecipe newRecipe,
        final @NonNull String scriptData
    ) throws IOException {
        // This method opens its own read transaction and reads model details after it, so it must
        // not run inside one already attached.
        TransactionContext.assertNoAttachedTransaction();

        final String recipeName = newRecipe.name;

        final SavedModel originalInputModel;
        final EvaluationRecipePayloadParams originalRecipeDesc;
        final EvaluationRecipePayloadParams newRecipeDesc;
        final SavedModel newInputModel;
        try (Transaction t = transactionService.beginRead()) {
            // The stored recipe is fetched by the edited recipe's name, so the comparison is
            // between the saved and the edited state of the same recipe.
            final SerializedRecipe originalRecipe = recipesDAO.getOrNullUnsafe(projectKey, recipeName);
            originalInputModel = getInputModelFromRecipe(projectKey, originalRecipe);

            final String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            originalRecipeDesc = JSON.parse(payload, EvaluationRecipePayloadParams.class);
            newRecipeDesc =  JSON.parse(scriptData, EvaluationRecipePayloadParams.class);
            newInputModel = getInputModelFromRecipe(projectKey, newRecipe);
        }

        // Both model versions are resolved from each payload together with its saved model, after
        // the read transaction has closed.
        final FullModelId originalFmi = originalRecipeDesc.getInputModelFMI(originalInputModel);
        final FullModelId newFmi = newRecipeDesc.getInputModelFMI(newInputModel);

        // Only the new version's details are read; their kind alone decides whether custom metrics
        // apply.
        PredictionModelDetails baseDetails = PredictionResultsReader.makeModelDetails(newFmi);
        if (!(baseDetails instanceof ClassicalPredictionModelDetails)
            && !(baseDetails instanceof TimeseriesForecastingModelDetails)) {
            // There is no custom metrics.
            return scriptData;
        }

        // The cast relies on both accepted kinds being `TabularPredictionModelDetails`.
        TabularPredictionModelDetails details = (TabularPredictionModelDetails) baseDetails;

        // Metrics are reset only when the resolved version changed; with the same version the
        // user's selection in `scriptData` is kept.
        if (!newFmi.equals(originalFmi)) {
            // The metric names come as a `Set`, and the payload setters take a `List`, so they are
            // copied into one.
            final List<String> newCustomMetricNames = new ArrayList<>(details.modeling.metrics.getCustomMetricNames());

            final EvaluationRecipePayloadParams desc = JSON.parse(
                scriptData,
                EvaluationRecipePayloadParams.class
            );
            // Setting both fields to the full list makes every custom metric of the new model
            // selected, dropping any earlier deselection.
            desc.setPossibleCustomMetrics(newCustomMetricNames);
            desc.setCustomMetrics(newCustomMetricNames);
            return JSON.pretty(desc);
        } else {
            return scriptData;
        }
    }

    /**
     * Warns when an evaluation recipe's new input model, at its active version, has custom metric
     * names different from the possible custom metrics stored in the payload before the change. It
     * returns empty messages for other recipe types, for non-prediction models and for
     * non-classical details, so forecasting models are not warned about here.
     */
    private InfoMessages collectCustomMetricsChanges_NT(
        final String projectKey,
        final SerializedRecipeAndPayload beforeChange,
        final SerializedRecipeAndPayload afterChange
    ) throws IOException {
        final InfoMessages messages = new InfoMessages();

        // Recipe is not an evaluation recipe
        if (
            !beforeChange.recipe.getType().equals(PredictionRecipesMeta.EVALUATION_META.getType())
            || !afterChange.recipe.getType().equals(PredictionRecipesMeta.EVALUATION_META.getType())
        ) {
            return messages;
        }

        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            // Only the after-change model is looked up; the before side is taken from the old
            // payload, not from the old model.
            sm = getInputModelFromRecipe(projectKey, afterChange.recipe);
        }

        // Input model is not a prediction model
        if (sm.getType() != MLTask.MLTaskType.PREDICTION) {
            return messages;
        }

        final FullModelId fmi = psmmService.getActiveVersionFMI(sm);
        final PredictionModelDetails baseDetails = PredictionResultsReader.makeModelDetails(fmi);

        if (baseDetails instanceof ClassicalPredictionModelDetails details) {
            final Set<String> newCustomMetricNames = details.modeling.metrics.getCustomMetricNames();

            final EvaluationRecipePayloadParams initialPayload = JSON.parse(beforeChange.payload, EvaluationRecipePayloadParams.class);

            // Different names in custom metrics
            if (!CollectionUtils.isEqualCollection(newCustomMetricNames, initialPayload.getPossibleCustomMetrics())) {
                messages.withWarning(
                    RecipeCodes.WARN_RECIPE_INPUT_MODEL_CUSTOM_METRICS_CHANGED,
                    "New input model is configured with a different set of custom metrics to the previous input model. This change will force schema recreation for any downstream metric datasets upon the next run of this evaluation recipe."
                );
            }
        }
        return messages;
    }

    /**
     * Rewrites the custom metrics of every evaluation recipe in the project that has one model
     * input pointing at `savedModelId` and follows the active version. It returns one flag per
     * matching recipe, true when that recipe was saved, so an empty list means no recipe matched.
     */
    private ArrayList<Boolean> updateDownstreamEvalRecipeMetrics(
        final AuthCtx authCtx,
        final String projectKey,
        final List<String> newCustomMetricNames,
        final String savedModelId
    ) throws IOException, CodedException, DKUSecurityException {

        // This list holds one entry per matching evaluation recipe. An entry is true when the
        // recipe was rewritten.
        final ArrayList<Boolean> recipeUpdates = new ArrayList<>();
        for (final SerializedRecipe recipe : recipesDAO.list(projectKey)) {
            // The ref is matched by whether it ends with `savedModelId`, so a ref carrying a
            // prefix before the id also matches.
            if (
                !recipe.getType().equals(PredictionRecipesMeta.EVALUATION_META.getType())
                || recipe.getInputsForRole("model").size() != 1
                || !recipe.getSingleInput("model").ref.endsWith(savedModelId)
            ) {
                // We only care for evaluation recipes with a single model input
                // linked to the updated model
                continue;
            }

            final String payload = recipesDAO.getPayloadOrNull(projectKey, recipe.name);
            final EvaluationRecipePayloadParams desc = JSON.parse(payload, EvaluationRecipePayloadParams.class);

            // Recipes pinned to a specific version are left alone, because only the active
            // version's metrics changed; they add false.
            if (desc.usesActiveModelVersion()) {
                desc.setPossibleCustomMetrics(newCustomMetricNames);
                desc.setCustomMetrics(newCustomMetricNames);

                // Saving goes through `RecipeSaveService` with the caller's `authCtx`, which can
                // raise the declared coded or security exceptions and stop the loop part-way.
                recipeSaveService.save(authCtx, projectKey, recipe, JSON.pretty(desc));
                recipeUpdates.add(true);
            } else {
                recipeUpdates.add(false);
            }
        }
        return recipeUpdates;
    }

    /**
     * The no-argument form means unchanged with an empty list; the list form always means changed,
     * even if that list is empty.
     */
    private static class CustomMetricChangedResult {
        public final boolean areMetricsChanged;
        public final List<String> newMetricNames;

        public CustomMetricChangedResult() {
            this.areMetricsChanged = false;
            this.newMetricNames = new ArrayList<String>();
        }

        public CustomMetricChangedResult(final List<String> newMetricNames) {
            this.areMetricsChanged = true;
            this.newMetricNames = newMetricNames;
        }
    }

    /**
     * Compares custom metric names of two versions of a classical or forecasting task. It returns
     * unchanged for other tasks, when the new version cannot be read, or when the name sets are
     * equal. It returns changed with the new names when they differ or when only the old version
     * cannot be read.
     */
    private CustomMetricChangedResult getNewCustomMetricNamesIfChanged(
        final MLTask baseTask,
        final FullModelId originalFMI,
        final FullModelId newFMI
    ) {
        if (
            !(baseTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask)
            && !(baseTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask)
        ) {
            // There is no custom metrics.
            return new CustomMetricChangedResult();
        }

        // A model version may be missing; the `IOException`s thrown when reading
        // model details are logged and treated as "model version does not exist".
        final TabularPredictionModelDetails newModelDetails;
        try {
            // An `IOException` here stops the comparison, since with no new details there are no
            // names to propagate.
            newModelDetails = (TabularPredictionModelDetails) ModelDetailsBaseUtil.getModel(baseTask, newFMI);
        } catch (IOException e) {
            PublicAPIControllerBase.logger.info(
                "New model details cannot be retrieved, assuming the model version does not exist",
                e
            );
            return new CustomMetricChangedResult();
        }
        final Set<String> updatedMetricNames = newModelDetails.modeling.metrics.getCustomMetricNames();

        try {
            final TabularPredictionModelDetails oldModelDetails = (TabularPredictionModelDetails) ModelDetailsBaseUtil.getModel(baseTask, originalFMI);
            final Set<String> initialMetricNames = oldModelDetails.modeling.metrics.getCustomMetricNames();
            // Same metrics.
            if (initialMetricNames.equals(updatedMetricNames)) {
                return new CustomMetricChangedResult();
            }

            return new CustomMetricChangedResult(new ArrayList(updatedMetricNames));
        } catch (IOException e) {
            PublicAPIControllerBase.logger.info(
                "Old model details cannot be retrieved, assuming the model version does not exist",
                e
            );
            // When the old version is unreadable but the new one is readable, its names are still
            // propagated so downstream recipes match the new version.
            return new CustomMetricChangedResult(new ArrayList(updatedMetricNames));
        }
    }

    /**
     * True only when the new version is a forecasting model and its quantiles differ from the old
     * version's, or when the old version cannot be read. False when neither exists, when the new
     * details are unreadable, or when the new model is not forecasting.
     */
    private boolean areForecastQuantilesDifferent(final FullModelId originalFMI, final FullModelId newFMI) {
        // With only one version existing, the reads still proceed and the `IOException` handlers
        // below decide the result.
        if (!originalFMI.exists() && !newFMI.exists()) {
            // If none of the models exist the quantiles cannot have changed
            return false;
        }

        final PredictionModelDetails newBaseDetails;
        try {
            newBaseDetails = PredictionResultsReader.makeModelDetails(newFMI);
        } catch (IOException e) {
            PublicAPIControllerBase.logger.info(
                    "New model details cannot be retrieved, assuming the model version does not exist",
                    e
            );
            return false;
        }

        if (!(newBaseDetails instanceof TimeseriesForecastingModelDetails)) {
            return false;
        }

        try {
            final PredictionModelDetails oldBaseDetails = PredictionResultsReader.makeModelDetails(originalFMI);
            // The old details are cast without a check, so the old version is expected to be a
            // forecasting model like the new one.
            final TimeseriesForecastingModelDetails oldModelDetails = (TimeseriesForecastingModelDetails) oldBaseDetails;
            final TimeseriesForecastingModelDetails newModelDetails = (TimeseriesForecastingModelDetails) newBaseDetails;

            // For example, `[0.1,0.5,0.9]` against `[0.9,0.5,0.1]` counts as equal and returns
            // false, while against `[0.5]` it returns true.
            return !CollectionUtils.isEqualCollection(oldModelDetails.coreParams.quantilesToForecast, newModelDetails.coreParams.quantilesToForecast);

        } catch (IOException e) {
            PublicAPIControllerBase.logger.info(
                    "Old model details cannot be retrieved, assuming the model version does not exist",
                    e
            );
            // Either the old model details do not exist or they are not well formed, but the new ones are well formed so there are changes in the schema
            return true;
        }
    }

    /**
     * For evaluation or scoring recipes whose before and after input models are both forecasting
     * tasks, warns when the active versions' quantiles differ. Only the before recipe's type is
     * checked here.
     */
    private InfoMessages collectForecastQuantilesChanges_NT(
            final String projectKey,
            final SerializedRecipeAndPayload beforeChange,
            final SerializedRecipeAndPayload afterChange
    ) throws IOException {
        final InfoMessages messages = new InfoMessages();

        if (
                beforeChange.recipe.getType().equals(PredictionRecipesMeta.EVALUATION_META.getType()) ||
                beforeChange.recipe.getType().equals(PredictionRecipesMeta.SCORING_META.getType())
        ) {
            SavedModel beforeSavedModel;
            SavedModel afterSavedModel;
            // Both models are looked up in one read transaction; version resolution and detail
            // reads happen after it closes.
            try (Transaction t = transactionService.beginRead()) {
                beforeSavedModel = getInputModelFromRecipe(projectKey, beforeChange.recipe);
                afterSavedModel = getInputModelFromRecipe(projectKey, afterChange.recipe);
            }

            if (
                    beforeSavedModel.miniTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask
                    && afterSavedModel.miniTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask
            ) {
                final FullModelId originalFMI = psmmService.getActiveVersionFMI(beforeSavedModel);
                final FullModelId newFMI = psmmService.getActiveVersionFMI(afterSavedModel);

                if (areForecastQuantilesDifferent(originalFMI, newFMI)) {
                    messages.withWarning(
                            RecipeCodes.WARN_RECIPE_INPUT_TIMESERIES_MODEL_QUANTILES_CHANGED,
                            "New input model is configured with a different set of quantiles than the one of the previous input model. This change will force schema recreation for any downstream datasets upon the next run of this recipe."
                    );
                }
            }
        }
        return messages;
    }

    private SavedModel getInputModelFromRecipe(final String recipeProjectKey, final SerializedRecipe sr)
        throws IOException {
        // The location is resolved relative to the recipe's project, so a model shared from
        // another project is fetched from its own project.
        final AnyLoc model = sr.getSingleInput("model").getLoc(recipeProjectKey);
        final String modelId = model.getId();
        final String modelProjectKey = model.getProjectKey();
        return savedModelService.getMandatory(modelProjectKey, modelId);
    }

    /**
     * Runs the custom metrics check and the quantile check for a recipe input change and merges
     * their warnings. Each check adds at most one warning, so the result holds zero, one or two.
     */
    public InfoMessages collectIOChanges_NT(
        final String projectKey,
        final SerializedRecipeAndPayload beforeChange,
        final SerializedRecipeAndPayload afterChange
    ) throws IOException {
        // The helpers open their own read transactions, so the caller must not already hold one.
        TransactionContext.assertNoAttachedTransaction();

        final InfoMessages messages = new InfoMessages();
        messages.mergeFrom(collectCustomMetricsChanges_NT(projectKey, beforeChange, afterChange));
        messages.mergeFrom(collectForecastQuantilesChanges_NT(projectKey, beforeChange, afterChange));

        return messages;
    }

    /**
     * This compute if and what changes changed the schema of the saved model when an action (activate etc.) is
     * performed on this saved model and then propagate the changes to the downstream datasets, if any.
     * @return true if schema changed
     */
    public boolean computeAndPropagateSchemaChanges(
        final AuthCtx authCtx, final SavedModel sm, final FullModelId originalFMI, final FullModelId newFMI
    ) throws IOException, CodedException, DKUSecurityException {
        // If the evaluation metrics are different, we propagate them to any existing downstream eval recipe metrics
        final CustomMetricChangedResult changeResult = getNewCustomMetricNamesIfChanged(sm.miniTask, originalFMI, newFMI);
        // When custom metrics changed and a downstream recipe was rewritten, the schema changed.
        // Otherwise the override and quantile checks below still decide.
        if (changeResult.areMetricsChanged) {
            // Only recipes in the saved model's own project are scanned and rewritten.
            final ArrayList<Boolean> updates = updateDownstreamEvalRecipeMetrics(authCtx, sm.getProjectKey(), changeResult.newMetricNames, sm.id);
            // Any single rewrite is enough: `[false,true]` returns true, while `[false]` or an
            // empty list falls through.
            if (updates.stream().anyMatch(x -> x)) {
                return true;
            }
        }
        // Only a switch between having overrides and having none counts as a change here; two
        // versions that both have overrides pass this check.
        if (originalFMI.hasOverrides() != newFMI.hasOverrides()) {
            return true;
        }

        // Quantiles are compared only for forecasting tasks, and that result is returned as the
        // final answer.
        if (sm.miniTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            return areForecastQuantilesDifferent(originalFMI, newFMI);
        }

        return false;
    }
}
