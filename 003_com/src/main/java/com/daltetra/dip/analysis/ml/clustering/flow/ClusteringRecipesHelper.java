/*
 * Creates a clustering scoring recipe in the flow, optionally together with a new managed output
 * dataset. It first resolves and reads the saved model, the input and the planned output inside a
 * read transaction, then loads the active model version's details. It copies the training backend
 * and Spark settings into the recipe payload. When an output dataset is created, its schema is
 * derived from the training script and checked against the model preprocessing before the
 * inherited getOutputSchema builds it. Naming, flow zone assignment, dataset creation, dependency
 * updates and the recipe save then all happen in one write transaction that commits before
 * returning, and the caller must not hold a transaction.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringRecipesHelper extends ClusteringRecipesBasicService {

    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private ClusteringSMMgmtService savedModelsMgmtService;
    @Autowired private SavedModelsCRUDService savedModelsService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired
    private ShakerRecipeService shakerRecipeService;
    /**
     * Declared again here because the parent's transactionService field is private and not visible
     * to this class.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AnalysisDataService dataService;
    @Autowired
    private ManagedDatasetsCreationService mdcService;
    @Autowired
    private FlowZonesService flowZonesService;

    /*************************************************************************
     * Creation with side effects (creates datasets, saved model, etc...)
     *************************************************************************/

    public RecipeCreator.CreationResult createScoringRecipe_NT(AuthCtx authCtx,
                                                               String projectKey, String savedModelSM, String inputDatasetSM,
                                                               boolean createOutputDataset, String outputDatasetSM,
                                                               ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetSettings) throws Exception {

        // The method opens its own read and write transactions, so an attached transaction would
        // conflict with them.
        TransactionContext.assertNoAttachedTransaction();
        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();

        AnyLoc savedModelLoc;
        DatasetLocUtils.DatasetLoc inputDatasetLoc, outputDatasetLoc;
        SavedModel sm;
        Dataset inputDataset, outputDataset = null;

        // Resolve locations & read globals context
        savedModelLoc = AnyLoc.resolveSmart(projectKey, savedModelSM);
        // The input and the saved model may be smart names pointing to other projects, while the
        // output is always a plain name inside projectKey.
        inputDatasetLoc = DatasetLocUtils.resolveSmart(projectKey, inputDatasetSM);
        outputDatasetLoc = new DatasetLocUtils.DatasetLoc(projectKey, outputDatasetSM);
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsService.getMandatory(savedModelLoc.getProjectKey(), savedModelLoc.getId());
            inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
            // Without createOutputDataset, outputDataset stays null and the recipe is written
            // against an output name that must already exist or be created elsewhere.
            if (createOutputDataset) {
                outputDataset = mdcService.prepareCopyPartitioning(
                        authCtx, outputDatasetLoc.getProjectKey(), outputDatasetLoc.getName(), outputDatasetSettings);
            }
        }
        FullModelId fmi = savedModelsMgmtService.getActiveVersionFMI(sm);
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);

        // Create desc
        ClusteringScoringRecipePayloadParams desc = new ClusteringScoringRecipePayloadParams();
        // Backend and Spark settings are copied from the model's resolved core params, so scoring
        // runs with the same execution setup the model was trained with.
        ResolvedCoreParams rcp = fmi.getResolvedCoreParams();
        desc.backendType = rcp.backendType;
        desc.sparkParams.sparkConf = rcp.executionParams.sparkParams.sparkConf;
        desc.sparkParams.sparkExecutionEngine = rcp.executionParams.sparkParams.sparkExecutionEngine;
        desc.sparkParams.sparkUseGlobalMetastore = rcp.executionParams.sparkParams.sparkUseGlobalMetastore;
        desc.sparkParams.sparkPreparedDFStorageLevel = rcp.executionParams.sparkParams.sparkPreparedDFStorageLevel;

        // Create scoring dataset
        SerializedShakerScript script = details.trainedWithScript;
        if (createOutputDataset) {
            assert (outputDataset != null);
            Schema inferredPreparationOutputSchema = dataService.getInferredSchemaForML_NT(script, projectKey, inputDataset, outputDataset.getType(), authCtx);
            List<InfoMessage> messages = MLSchemaComparator.checkForScore(details.preprocessing, inferredPreparationOutputSchema);
            // Only fatal messages stop creation, and only the first fatal message is reported;
            // non-fatal messages from the comparison are dropped here.
            if (InfoMessage.anyFatal(messages))
                throw ErrorContext.iae("Wrong schema: " + InfoMessage.firstFatal(messages).message);

            Schema usedPreparationOutputSchema = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                    details.preprocessing,
                    details.splitDesc.schema,
                    inferredPreparationOutputSchema
            );

            // Passing null keeps every prepared column, and no model metadata columns are added at
            // creation time.
            outputDataset.setSchema(getOutputSchema(
                    usedPreparationOutputSchema,
                    null,
                    details.modeling.algorithm.meta.additionalScoringColumns()));
            logger.info("Creating dataset " + JSON.prettyLog(outputDataset.serialize()));
        }

        // Prepare recipe & save
        SerializedRecipe sr = new SerializedRecipe();
        // Inputs are named relative to the output project, so an object from the same project gets
        // a bare name and others a qualified one.
        sr.addInput("model", savedModelLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        sr.addInput("main", inputDatasetLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        sr.addOutput("main", outputDatasetLoc.getName(), false);
        sr.type = ClusteringRecipesMeta.SCORING_META.getType();
        sr.params = new ContainerRecipeParams();

        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The base name is "score_" plus the input name; for input "customers" the candidate
            // is "score_customers" before transmogrifyName adjusts it.
            String recipeName = recipeSaveService.transmogrifyName(outputDatasetLoc.getProjectKey(), "score_" + inputDatasetLoc.getName());
            sr.name = recipeName;
            sr.projectKey = outputDatasetLoc.getProjectKey();

            if (outputDatasetSettings != null) {
                // A blank zone is filled from the recipe's inputs and written back into the
                // caller's settings object.
                if (StringUtils.isBlank(outputDatasetSettings.zone)) {
                    outputDatasetSettings.zone = flowZonesService.retrieveInputZone(sr);
                }

                if (createOutputDataset) {
                    assert(outputDataset != null);
                    // Built only after sr has its name and project key, because the creation
                    // context is derived from the recipe.
                    DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(sr); // this dsCtx depends on the recipe
                    SerializedDataset sds = outputDataset.serialize();
                    // projectKey and outputDatasetLoc's project key are the same value, since the
                    // output location was built from projectKey.
                    flowZonesService.attachObjectToZone(outputDatasetSettings.zone, projectKey, sds);
                    WithMessages<SerializedDataset> dsWithMsg = datasetSaveService.create(
                            outputDatasetLoc.getProjectKey(), sds, dsCtx, authCtx);
                    // Dataset creation messages are merged into the result returned to the caller.
                    ret.messages.mergeFrom(dsWithMsg.messages);
                }
            }

            shakerRecipeService.updateDependenciesOnAnyRecipe(outputDatasetLoc.getProjectKey(), sr, script);
            // Partition dependencies are fixed on sr after the script-based dependency update, and
            // before the recipe is saved.
            new PDepsFixuper().fixupInPlace(sr);

            if (outputDatasetSettings != null) {
                // The zone is recomputed only if it is still blank; the recipe is then attached to
                // the same zone as the output dataset.
                if (StringUtils.isBlank(outputDatasetSettings.zone)) {
                    outputDatasetSettings.zone = flowZonesService.retrieveInputZone(sr);
                }
                flowZonesService.attachObjectToZone(outputDatasetSettings.zone, projectKey, sr);
            }

            // Create recipe
            recipeSaveService.create(authCtx, outputDatasetLoc.getProjectKey(), sr, JSON.pretty(desc));
            rwt.commit("Created scoring recipe for scoring " + inputDatasetLoc.getName() + ": " + sr.projectKey + "." + sr.name);
            // ret.id holds the transmogrified name, which can differ from the requested "score_"
            // base name.
            ret.id = recipeName;
            return ret;
        }
    }

    private static Logger logger = Logger.getLogger("dku.analysis.flow");

}
