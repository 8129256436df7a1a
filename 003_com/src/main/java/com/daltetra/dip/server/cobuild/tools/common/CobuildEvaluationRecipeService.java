/*
 * Prepares the outputs of an evaluation recipe: an optional main output dataset, an optional
 * metrics dataset and an optional model evaluation store. Each output is reused when the request
 * names an existing object, and created otherwise. prepareOutputs first builds dataset creation
 * settings in a read transaction. It then opens a write transaction as the logged-in user, where
 * it creates or reuses each output, checks that the datasets differ from the input and from each
 * other, and commits only if something was created. Every reused output goes through
 * checkOutputOwnership_T, which rejects objects that a recipe in the project flow graph already
 * produces.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.CobuildDatasetUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildEvaluationRecipeService {
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private CobuildRecipeOutputsService cobuildRecipeOutputsService;
    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private TransactionService transactionService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * shouldBeCreated is true when createOrReuseDatasetOutput_T created the dataset during this
     * call, and false when an existing dataset was reused.
     */
    public record DatasetOutput(String datasetName, boolean shouldBeCreated) {
    }

    /**
     * The id, not the name, is what prepareOutputs records as created and what getOutputRefs uses
     * to build the taggable reference.
     */
    public record EvaluationStoreOutput(String evaluationStoreId, String evaluationStoreName, boolean shouldBeCreated) {
    }

    /**
     * A field is null when the request did not ask for that output, because prepareOutputs leaves
     * its local variable unset.
     */
    public record EvaluationRecipeOutputs(
            @Nullable DatasetOutput outputDataset,
            @Nullable DatasetOutput metricsDataset,
            @Nullable EvaluationStoreOutput evaluationStore
    ) {
    }

    public interface EvaluationRecipeOutputsRequest {
        boolean withOutputDataset();

        @Nullable
        String outputDatasetName();

        boolean withMetricsDataset();

        @Nullable
        String metricsDatasetName();

        boolean withEvaluationStore();

        @Nullable
        String evaluationStoreId();

        @Nullable
        String evaluationStoreName();

        @Nullable
        String connection();
    }

    /**
     * With no requested zone, the zone is taken from flowZonesService for the input dataset's
     * model. Otherwise the requested id is resolved with CobuildToolUtils.resolveZoneByIdUnsafe,
     * so the returned value is the id of the zone that was found.
     */
    public String resolveEffectiveZoneId_T(String projectKey, Dataset inputDataset, @Nullable String requestedZoneId) throws Exception {
        return requestedZoneId == null
                ? flowZonesService.retrieveZone(projectKey, inputDataset.getModel())
                : CobuildToolUtils.resolveZoneByIdUnsafe(projectKey, requestedZoneId, taggableObjectsReadService).getId();
    }

    /**
     * effectiveZone feeds both the dataset creation settings and the evaluation store settings, so
     * every created output is placed in the same zone.
     */
    public EvaluationRecipeOutputs prepareOutputs(
            CobuildTool.ToolExecutionContext context,
            DatasetLocUtils.DatasetLoc inputDatasetLoc,
            SerializedRecipe outputPrototype,
            EvaluationRecipeOutputsRequest request,
            ModelEvaluationStore.ModelEvaluationStoreFlavor evaluationStoreFlavor,
            @Nullable String effectiveZone
    ) throws Exception {
        // These are declared outside both transactions so that settings computed under the read
        // transaction can be used in the later write transaction.
        DatasetOutput outputDataset = null;
        DatasetOutput metricsDataset = null;
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetSettings = null;
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings metricsDatasetSettings = null;
        try (Transaction T = transactionService.beginRead()) {
            if (request.withOutputDataset()) {
                // "main" and "metrics" select which output role of the prototype recipe the
                // creation options are computed for.
                ManagedDatasetsCreationService.CreationOptions creationOptions = managedDatasetsCreationService.getOptionsForRecipe(outputPrototype, "main", context.authCtx(), true, false, false, false, null);
                outputDatasetSettings = CobuildDatasetUtils.buildOutputDatasetSettings(creationOptions, context, request.connection(), effectiveZone);
            }
            if (request.withMetricsDataset()) {
                ManagedDatasetsCreationService.CreationOptions creationOptions = managedDatasetsCreationService.getOptionsForRecipe(outputPrototype, "metrics", context.authCtx(), true, false, false, false, null);
                metricsDatasetSettings = CobuildDatasetUtils.buildOutputDatasetSettings(creationOptions, context, request.connection(), effectiveZone);
            }
        }

        // Creations happen under this write transaction. Any exception thrown before the commit
        // call leaves the try block without committing, including a failure from the unicity
        // check.
        try (RWTransaction TT = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Holds only newly created dataset names and store ids, never reused ones, and is used
            // for the commit decision and the commit message.
            List<String> createdObjectRefs = new ArrayList<>();
            if (request.withOutputDataset()) {
                outputDataset = createOrReuseDatasetOutput_T(context, request.outputDatasetName(), "%s_output".formatted(inputDatasetLoc.getName()), outputDatasetSettings);
                if (outputDataset.shouldBeCreated()) {
                    createdObjectRefs.add(outputDataset.datasetName());
                }
            }
            if (request.withMetricsDataset()) {
                // The metrics dataset uses the same naming rule, so input "sales" gives
                // "sales_metrics".
                metricsDataset = createOrReuseDatasetOutput_T(context, request.metricsDatasetName(), "%s_metrics".formatted(inputDatasetLoc.getName()), metricsDatasetSettings);
                if (metricsDataset.shouldBeCreated()) {
                    createdObjectRefs.add(metricsDataset.datasetName());
                }
            }
            validateOutputDatasetUnicity(context.projectKey(), inputDatasetLoc, outputDataset, metricsDataset);

            EvaluationStoreOutput evaluationStore = null;
            if (request.withEvaluationStore()) {
                // The default store name is built the same way, so input "sales" gives
                // "sales_evaluation_store".
                evaluationStore = createOrReuseEvaluationStoreOutput_T(
                        context,
                        request.evaluationStoreId(),
                        request.evaluationStoreName(),
                        "%s_evaluation_store".formatted(inputDatasetLoc.getName()),
                        evaluationStoreFlavor,
                        effectiveZone
                );
                if (evaluationStore.shouldBeCreated()) {
                    createdObjectRefs.add(evaluationStore.evaluationStoreId());
                }
            }
            // For example, if both datasets and the store were reused, the list stays empty and no
            // commit is issued. If two datasets were created, the message reads "created
            // evaluation recipe outputs: sales_output, sales_metrics".
            if (!createdObjectRefs.isEmpty()) {
                TT.commit("created evaluation recipe outputs: %s".formatted(String.join(", ", createdObjectRefs)));
            }
            return new EvaluationRecipeOutputs(outputDataset, metricsDataset, evaluationStore);
        }
    }

    /**
     * References come in the order output dataset, metrics dataset, evaluation store, with null
     * outputs skipped, so all-null input gives an empty list. Datasets are referenced by name and
     * the store by id.
     */
    public static List<TaggableObjectsService.TaggableObjectRef> getOutputRefs(
            String projectKey,
            @Nullable CobuildEvaluationRecipeService.DatasetOutput outputDataset,
            @Nullable CobuildEvaluationRecipeService.DatasetOutput metricsDataset,
            @Nullable CobuildEvaluationRecipeService.EvaluationStoreOutput evaluationStore
    ) {
        List<TaggableObjectsService.TaggableObjectRef> refs = new ArrayList<>();
        if (outputDataset != null) {
            refs.add(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, outputDataset.datasetName()));
        }
        if (metricsDataset != null) {
            refs.add(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, metricsDataset.datasetName()));
        }
        if (evaluationStore != null) {
            refs.add(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, evaluationStore.evaluationStoreId()));
        }
        return refs;
    }

    public DatasetOutput createOrReuseDatasetOutput_T(
            CobuildTool.ToolExecutionContext context,
            @Nullable String requestedDatasetRef,
            String autogeneratedName,
            @Nullable ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings
    ) throws Exception {
        // Existence is tested with getOrNull in the context project, so a missing dataset falls
        // through to creation rather than failing.
        if (requestedDatasetRef != null && datasetAccessService.getOrNull(context.projectKey(), requestedDatasetRef) != null) {
            checkOutputOwnership_T(context.projectKey(), new AnyLoc(context.projectKey(), requestedDatasetRef));
            return new DatasetOutput(requestedDatasetRef, false);
        }

        String datasetName = requestedDatasetRef == null
                ? datasetSaveService.transmogrifyName(context.projectKey(), autogeneratedName)
                : requestedDatasetRef;
        // The check comes after name resolution so the error message can include the dataset name.
        if (creationSettings == null) {
            throw new IllegalArgumentException("Missing creation settings for dataset %s".formatted(datasetName));
        }
        cobuildRecipeOutputsService.create_T(context.authCtx(), context.projectKey(), datasetName, creationSettings);
        return new DatasetOutput(datasetName, true);
    }

    /**
     * A requested store id must exist (getMandatory), have the expected flavor, match the
     * requested name when one is given, and pass the ownership check. Without an id, a new store
     * is created under the requested name or a name derived from the default.
     */
    public EvaluationStoreOutput createOrReuseEvaluationStoreOutput_T(
            CobuildTool.ToolExecutionContext context,
            @Nullable String requestedEvaluationStoreRef,
            @Nullable String requestedEvaluationStoreName,
            String defaultEvaluationStoreName,
            ModelEvaluationStore.ModelEvaluationStoreFlavor flavor,
            @Nullable String zone
    ) throws Exception {
        if (requestedEvaluationStoreRef != null) {
            ModelEvaluationStore evaluationStore = modelEvaluationStoresCRUDService.getMandatory(context.projectKey(), requestedEvaluationStoreRef);
            if (evaluationStore.mesFlavor != flavor) {
                throw new CobuildToolValidationException(
                        "Model evaluation store %s is not %s"
                                .formatted(requestedEvaluationStoreRef, getEvaluationStoreDescription(flavor))
                );
            }
            // This name comparison is case-sensitive, unlike the case-insensitive dataset name
            // comparisons. A null requested name skips the check entirely.
            if (requestedEvaluationStoreName != null && !StringUtils.equals(requestedEvaluationStoreName, evaluationStore.name)) {
                throw new CobuildToolValidationException(
                        "Model evaluation store %s does not have name %s"
                                .formatted(requestedEvaluationStoreRef, requestedEvaluationStoreName)
                );
            }
            checkOutputOwnership_T(context.projectKey(), new AnyLoc(context.projectKey(), evaluationStore.id));
            return new EvaluationStoreOutput(evaluationStore.id, evaluationStore.name, false);
        }

        String evaluationStoreName = requestedEvaluationStoreName == null
                ? modelEvaluationStoresCRUDService.transmogrifyName(context.projectKey(), defaultEvaluationStoreName)
                : requestedEvaluationStoreName;

        ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings settings =
                new ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings(flavor);
        // The zone is assigned only when non-null, so a null zone leaves the settings' zone as
        // constructed.
        if (zone != null) {
            settings.zone = zone;
        }
        ModelEvaluationStore createdEvaluationStore = modelEvaluationStoresCRUDService.create(context.projectKey(), evaluationStoreName, settings);
        return new EvaluationStoreOutput(createdEvaluationStore.id, createdEvaluationStore.name, true);
    }

    /**
     * An object absent from the flow graph is accepted, since nothing produces it. Otherwise any
     * predecessor that resolves to a recipe in the graph causes a rejection. The cached graph is
     * tried first, and the graph is built only when the cache returns null.
     */
    public void checkOutputOwnership_T(String projectKey, AnyLoc outputLoc) throws Exception {
        FlowGraph projectGraph = flowGraphService.getCachedProjectGraph(projectKey, true);
        if (projectGraph == null) {
            projectGraph = flowGraphService.getProjectGraph(projectKey, true);
        }
        FlowComputable flowComputable = projectGraph.getComputable(outputLoc.getFullName());
        if (flowComputable == null) {
            return;
        }
        for (GraphNode predecessor : flowComputable.getPredecessors()) {
            // Predecessors are resolved from their full id, so their project key and id are used
            // for the recipe lookup.
            AnyLoc predecessorLoc = AnyLoc.resolveFull(predecessor.getFullId());
            if (projectGraph.getRecipe(predecessorLoc.getProjectKey(), predecessorLoc.getId()) != null) {
                throw new CobuildToolValidationException(
                        "Output %s is already used by %s"
                                .formatted(outputLoc.getFullName(), predecessorLoc.getFullName())
                );
            }
        }
    }

    /**
     * Each check is skipped when the corresponding output is null. Names are compared
     * case-insensitively: input "sales" in the same project and output "SALES" is rejected. Output
     * and metrics are compared by name only, because both are created or reused in the context
     * project.
     */
    public static void validateOutputDatasetUnicity(
            String projectKey,
            DatasetLocUtils.DatasetLoc inputDatasetLoc,
            @Nullable DatasetOutput outputDataset,
            @Nullable DatasetOutput metricsDataset
    ) throws CobuildToolValidationException {
        if (outputDataset != null && isSameDataset(inputDatasetLoc, projectKey, outputDataset.datasetName())) {
            throw new CobuildToolValidationException("The main output dataset must differ from the input dataset");
        }
        if (metricsDataset != null && isSameDataset(inputDatasetLoc, projectKey, metricsDataset.datasetName())) {
            throw new CobuildToolValidationException("The metrics dataset must differ from the input dataset");
        }
        if (outputDataset != null && metricsDataset != null &&
                StringUtils.equalsIgnoreCase(outputDataset.datasetName(), metricsDataset.datasetName())) {
            throw new CobuildToolValidationException("The main output dataset and metrics dataset must be different");
        }
    }

    /**
     * The project key must match exactly, while the dataset name matches ignoring case.
     */
    private static boolean isSameDataset(DatasetLocUtils.DatasetLoc datasetLoc, String projectKey, String datasetName) {
        return StringUtils.equals(datasetLoc.getProjectKey(), projectKey)
                && StringUtils.equalsIgnoreCase(datasetLoc.getName(), datasetName);
    }

    private static String getEvaluationStoreDescription(ModelEvaluationStore.ModelEvaluationStoreFlavor flavor) {
        // Because this switch expression has no default, it must cover every flavor constant to
        // compile. A new flavor therefore needs a new case here.
        return switch (flavor) {
            case TABULAR -> "a tabular evaluation store";
            case LLM -> "an LLM evaluation store";
            case AGENT -> "an agent evaluation store";
        };
    }
}
