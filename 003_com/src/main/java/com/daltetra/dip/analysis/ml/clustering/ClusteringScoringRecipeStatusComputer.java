/*
 * Computes the quick status of a clustering scoring recipe. It offers three engines (Spark, DSS
 * stream and SQL), enables those that fit the saved model's backend and gives a reason to each
 * disabled one before picking the selected engine. Any error, including an engine choice that
 * cannot be used, is caught and stored as a fatal top-level message instead of thrown. The status
 * is always returned, with at least the default engine list.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.ml.AbstractMLRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringScoringRecipeStatusComputer extends AbstractMLRecipeStatusComputer {

    /**
     * Injected by the autowire call in the constructor, because instances are created with new
     * rather than by Spring.
     */
    @Autowired
    private SavedModelsDAO smDAO;

    public ClusteringScoringRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
        // Default descriptors, none selectable; the backend switch below may replace the Spark or
        // SQL one.
        RecipeEngineStatus spark = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
        RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
        RecipeEngineStatus sql = new RecipeEngineStatus("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)");

        List<RecipeEngineStatus> engines = Lists.newArrayList(spark, dss, sql);

        RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
        status.engines = engines;

        try {
            performBasicStructureChecks(status, authCtx);

            // Uses the first input in the "model" role and scores with the saved model's active
            // version.
            AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
            SavedModel sm = smDAO.getMandatory(modelLoc);
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);

            ClusteringScoringRecipePayloadParams desc = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
            // H2O swaps in a Sparkling Water descriptor and MLLIB enables Spark; VERTICA swaps in
            // a Vertica ML descriptor. Every other backend enables DSS and checks whether
            // in-database SQL scoring is possible.
            switch (sm.miniTask.backendType) {
            case H2O:
                spark = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                spark.isSelectable = true;
                break;
            case MLLIB:
                spark.isSelectable = true;
                break;
            case VERTICA:
                sql = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                sql.isSelectable = true;
                break;
            default:
                dss.isSelectable = true;
                setClusteringSQLCompatibility(fmi, sql);
                break;
            }
            // The list is rebuilt because spark or sql may now point to new objects that the first
            // list does not hold.
            engines = Lists.newArrayList(spark, dss, sql);
            status.engines = engines;
            // A reason is set only on an unselectable engine that has no message yet, so an
            // earlier, more specific message is kept.
            explainWhyNotSelectable(spark, "Model is not a Spark model");
            explainWhyNotSelectable(dss, "Model is not scored by the DSS engine");
            explainWhyNotSelectable(sql, "In-database scoring is only available for KMeans / Mini-batch KMeans on a SQL input");

            status.selectedEngine = selectClusteringEngine(desc.engineType, engines);
            checkRecipeIsValid(authCtx);
        } catch (Throwable e) {
            // Catching Throwable turns any failure, including the engine-choice exception, into a
            // fatal status message.
            logger.error("Failed to compute fast status", e);
            status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return status;
    }

    private void explainWhyNotSelectable(RecipeEngineStatus engine, String reason) {
        if (!engine.isSelectable && engine.statusMessage == null) {
            engine.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
            engine.statusMessage = reason;
        }
    }

    /**
     * SQL becomes selectable only when three checks pass in order: the input and model are
     * SQL-scorable, the model details allow SQL scoring, and dss_pipeline_meta.json exists. Each
     * failing check returns early and leaves sql unselectable.
     */
    private void setClusteringSQLCompatibility(FullModelId fmi, RecipeEngineStatus sql) throws IOException {
        AnyLoc dsLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, recipe.getSingleInput("main").ref);
        SerializedDataset inputDataset = datasetsDAO.getMandatory(dsLoc);
        if (!hasSQLScorableInputAndModel(fmi, inputDataset, sql)) return;
        CompatibilityWithReason compat = ClusteringResultsReader.makeDetails(fmi).getSQLScoreCompatibility();
        if (!compat.compatible) {
            refuseEngine(sql, "Algorithm or preprocessing cannot be translated to SQL: " + compat.reason);
            return;
        }
        if (!fmi.getModelFile("dss_pipeline_meta.json").isFile()) {
            refuseEngine(sql, "Model was trained before optimized scoring was available");
            return;
        }
        sql.isSelectable = true;
    }

    /**
     * An explicit user choice must be selectable or a CodedRuntimeException is thrown. Without
     * one, the first selectable engine in the order DSS, SQL, SPARK wins. If none is selectable,
     * the DSS engine is returned anyway, and the first engine as a last resort. Example: for a
     * VERTICA model with no choice, DSS is not selectable and SQL is, so SQL is picked.
     */
    private RecipeEngineStatus selectClusteringEngine(String userSelected, List<RecipeEngineStatus> engines) {
        if (userSelected != null) {
            RecipeEngineStatus selected = RecipeEngineStatus.getByType(engines, userSelected);
            if (!selected.isSelectable) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, String.format("Current engine \"%s\" cannot be used", userSelected));
            }
            return selected;
        }
        for (String type : new String[] {"DSS", "SQL", "SPARK"}) {
            for (RecipeEngineStatus e : engines) {
                if (e.type.equals(type) && e.isSelectable) return e;
            }
        }
        for (RecipeEngineStatus e : engines) {
            if ("DSS".equals(e.type)) return e;
        }
        return engines.get(0);
    }
}
