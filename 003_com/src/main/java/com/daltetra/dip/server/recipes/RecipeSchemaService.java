/*
 * Works out how a recipe's output schemas should change and applies an accepted change to a
 * dataset or streaming endpoint. computeSaveImpact_NT and checkRecipe build a schema computer
 * inside a read transaction, then either take the diff the computer produces itself or, for each
 * output role with a schema, ask it for computed schemas and compare them with each output's
 * current schema through getSchemaUpdateResult. getSchemaUpdateResult merges computed columns with
 * the existing ones (fillNewSchema); for datasets it then applies fixups and the comparison
 * (fillDatasetSchemaUpdateResultStep2), gathering one result per output into a
 * RecipeSchemaAutoupdateResult. updateComputableOutputSchemaForRecipe saves a chosen schema at
 * once and returns a Callable holding the deferred drop, re-create and metastore work.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.ComplexType;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; its state is only the injected collaborators, and each call works on the
 * objects passed in or loaded inside it.
 */
@Service
public class RecipeSchemaService {
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private TransactionService transactionService;
    /**
     * Used when an output reference does not resolve to a dataset; the output is then loaded as a
     * streaming endpoint.
     */
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private GenericRecipesValidationService recipesValidationService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private GenericRecipesValidationService validationService;
    /**
     * Only used to decide whether a dataset has successor recipes in any project, which sets
     * isLastInFlow.
     */
    @Autowired private FlowGraphService flowGraphService;
    /**
     * Receives datasets whose data is about to be dropped and re-created, when the cache accepts
     * them.
     */
    @Autowired protected NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private DatasetDeletionService datasetDeletionService;

    /**
     * Result for a whole recipe, gathered over all its outputs and roles; totalIncompatibilities
     * is the sum of the incompatibility list sizes of the computables added.
     */
    public static class RecipeSchemaAutoupdateResult {
        public int totalIncompatibilities = 0;
        public List<ComputableSchemaAutoupdateResult> computables = new ArrayList<>();
        public List<String> recipeChanges = Lists.newArrayList();
        public SerializedRecipe updatedRecipe;
        public String updatedPayload;

        /**
         * Sums the counts and appends the computables; the first non-null updatedRecipe wins,
         * together with its payload, so a later merge never replaces it. For example merging
         * results with 2 and 3 incompatibilities leaves 5. recipeChanges is not touched by a
         * merge.
         */
        public void merge(RecipeSchemaAutoupdateResult other) {
            totalIncompatibilities += other.totalIncompatibilities;
            computables.addAll(other.computables);

            if (updatedRecipe == null && other.updatedRecipe != null) {
                updatedRecipe = other.updatedRecipe;
                updatedPayload = other.updatedPayload;
            }
        }
    }


    /**
     * Result for one output; type tells which group of fields is meaningful, the dataset fields or
     * the streaming endpoint fields.
     */
    public static class ComputableSchemaAutoupdateResult {
        //Common part
        public FlowComputable.FCType type;
        /**
         * Set when the schema before the update had no columns at all.
         */
        public boolean previousSchemaWasEmpty;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public List<String> incompatibilities = new ArrayList<>();
        /**
         * Starts empty and is filled column by column by fillNewSchema, then replaced by the
         * result of fixup().
         */
        public Schema newSchema = new Schema();
        /**
         * Names of non-primitive columns that existed before but are absent from the computed
         * schema.
         */
        public Set<String> lostComplexTypes = new HashSet<>();

        // fields only for dataset
        public boolean isHDFS;
        public String datasetName;
        public boolean isPartitioned;
        /**
         * True when no recipe in any project reads the dataset, or when the dataset was passed as
         * fake to fillDatasetSchemaUpdateResultStep2.
         */
        public boolean isLastInFlow;

        // fields only for streaming endpoint
        public String id;
        public KafkaStreamingEndpointParams.KsqlParamsChanges ksqlParams;

        /**
         * Dataset result with default fields; the caller sets datasetName and the schema data
         * afterwards.
         */
        public static ComputableSchemaAutoupdateResult forDataset() {
            ComputableSchemaAutoupdateResult ret = new ComputableSchemaAutoupdateResult();
            ret.type = FlowComputable.FCType.DATASET;
            return ret;
        }

        /**
         * Stores the given list and schema as the result's own fields, so later changes through
         * the caller's references show here too.
         */
        public static ComputableSchemaAutoupdateResult forDataset(String datasetName, List<String> reasons, Schema newSchema) {
            ComputableSchemaAutoupdateResult ret = new ComputableSchemaAutoupdateResult();
            ret.type = FlowComputable.FCType.DATASET;
            ret.datasetName = datasetName;
            ret.incompatibilities = reasons;
            ret.newSchema = newSchema;
            return ret;
        }

        /**
         * Streaming endpoint result with default fields; the caller sets id.
         */
        public static ComputableSchemaAutoupdateResult forStreamingEnpdoint() {
            ComputableSchemaAutoupdateResult ret = new ComputableSchemaAutoupdateResult();
            ret.type = FlowComputable.FCType.STREAMING_ENDPOINT;
            return ret;
        }
        
        /**
         * Creates the changes object on first use, so callers can fill it without a null check.
         */
        public KafkaStreamingEndpointParams.KsqlParamsChanges getKsqlParams() {
        	if (ksqlParams == null) {
        		ksqlParams = new KafkaStreamingEndpointParams.KsqlParamsChanges();
        	}
        	return ksqlParams;
        }
    }

    /**
     * Computes how saving the given recipe definition and payload would change its output schemas,
     * without writing anything. The compliance check, sample subgraph, recipe meta and computer
     * are built inside one read transaction; the schema computation itself runs after that
     * transaction is closed.
     */
    public RecipeSchemaAutoupdateResult computeSaveImpact_NT(final AuthCtx authCtx, SerializedRecipe sr, String payload) throws Exception {
        final RecipeDesc desc;
        final RecipeSchemaComputer computer;
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, sr);
            JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(sr)));
            RecipeMeta rm = RecipeRegistry.getMeta(activity);
            desc = rm.getRecipeDesc();
            // Only NONE is refused here; EXPENSIVE recipes are computed too, with no opt-out as in
            // checkRecipe.
            switch (rm.getOutputSchemasComputability()) {
            case NONE:
                throw new IllegalArgumentException("Cannot compute schema on recipe " + sr.type);
            default:   
                computer = rm.buildSchemaComputer(authCtx, activity);
                // The payload is given only to computers that accept one; others work from the
                // recipe definition alone.
                if (computer instanceof RecipeSchemaComputer.RecipeSchemaComputerWithPayload) {
                    ((RecipeSchemaComputer.RecipeSchemaComputerWithPayload)computer).setPayload(payload);
                } 
            }
        }

        // A computer refusing to compute is reported as IllegalArgumentException whose message
        // carries the whole cause chain.
        try {
            // A computer that builds its own diff returns the full result, and the per-role
            // comparison below is skipped.
            if (computer.computesDiffItself()) {
                return computer.getAutoupdateResult_NT();
            } else {
                RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();

                // Roles without schema are skipped; schemas are computed outside any transaction
                // and each role's comparison runs in its own fresh read transaction.
                for (RecipeDesc.IORoleDef role: desc.outputRoles) {
                    if (!role.hasSchema()) continue;
                    List<Schema> computedSchemas = computer.getSchemasForOutputRole_NT(role.name);

                    try (Transaction t = transactionService.beginRead()) {
                        if (!role.hasSchema()) continue;
                        ret.merge(getSchemaUpdateResult(authCtx, sr, computedSchemas, role.name));
                    }
                }
                return ret;
            }
        } catch (RecipeSchemaComputer.DontWantToCompute e) {
            throw new IllegalArgumentException("Cannot compute schema on this recipe " + sr.type + ": " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Builds dsRet.newSchema from the computed schema and the schema before. A null computed
     * schema returns at once, leaving newSchema empty and lostComplexTypes unchanged. userModified
     * is carried over and metadata is deep-copied so edits to the new schema never reach the old
     * one.
     */
    private void fillNewSchema(ComputableSchemaAutoupdateResult dsRet, Schema newComputedSchema, Schema schemaBefore, boolean stringSizeChangeAsIncompatibility) {
        if (newComputedSchema == null) {
            return;
        }
        dsRet.newSchema.userModified = schemaBefore.userModified;
        dsRet.newSchema.metadata = (schemaBefore.metadata != null) ? (JsonObject)JSON.deepCopy(schemaBefore.metadata) : null;

        // Column order follows the computed schema. For a name found in the old schema, the old
        // column is deep-copied and given the computed type; the computed comment replaces the old
        // one only when not blank, so old "price" with comment "net" and computed "price" with a
        // blank comment keeps "net". New names add the computed column object itself.
        for (SchemaColumn colInComputed : newComputedSchema.getColumns()) {
            SchemaColumn colInOld = schemaBefore.getColumn(colInComputed.getName());
            logger.trace(() -> "Column in computed: " + colInComputed.getName() + " old  =" + colInOld);
            if (colInOld != null) { // use type and schema attributes from old with metadata from new
                SchemaColumn newCol = (SchemaColumn) JSON.deepCopy(colInOld);
                ComplexType complexType = ComplexType.fromColumn(colInComputed);
                complexType.updateColumnWithType(newCol);
                if (StringUtils.isNotBlank(colInComputed.comment)) {
                    newCol.withComment(colInComputed.comment);
                }
                dsRet.newSchema.addColumn(newCol);
            } else { // use all attributes from computed schema
                dsRet.newSchema.addColumn(colInComputed);
            }
        }

        //complex type lost
        for (SchemaColumn oldCol : schemaBefore.columns) {
            // Only non-primitive columns are recorded here; a dropped primitive column is not
            // added to lostComplexTypes.
            if (newComputedSchema.getColumn(oldCol.getName()) == null && !oldCol.getType().isPrimitive()) {
                logger.infoV("Complex Column %s has disappeared, will specifically warn", oldCol.getName());
                dsRet.lostComplexTypes.add(oldCol.getName());
            }
        }
    }

    /**
     * Pairs the role's outputs with the computed schemas by index, so both lists must have the
     * same length and order. Each output reference is resolved against the recipe's project; if no
     * dataset is found the output is loaded as a mandatory streaming endpoint, and each output
     * adds one computable plus its incompatibility count.
     */
    public RecipeSchemaAutoupdateResult getSchemaUpdateResult(AuthCtx authCtx, SerializedRecipe recipe, List<Schema> newComputedSchemas, String role) throws Exception {
        assert recipe.getOutputsForRole(role).size() == newComputedSchemas.size();

        logger.info("Checking schema compatibility for " + recipe.name);
        RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();

        for (int outputIdx = 0; outputIdx < recipe.getOutputsForRole(role).size(); outputIdx++) {
            SerializedRecipe.RecipeOutput ro = recipe.getOutputsForRole(role).get(outputIdx); 
            Schema newComputedSchema = newComputedSchemas.get(outputIdx);

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, ro.ref);
            Dataset _ds = datasetAccessService.getOrNullUnsafe(loc);
            // Endpoints get no dataset constraint fixups, and string size changes are never
            // counted as incompatibilities for them (false is passed).
            if (_ds == null) { // Streaming endpoint
                ComputableSchemaAutoupdateResult csRet = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
                csRet.id = ro.ref; // the id (short name) for streaming endpoints
                StreamingEndpoint se = streamingEndpointsDAO.getMandatory(loc);
                // An endpoint without schema is compared as if it had an empty one, so every
                // computed column shows as a difference and previousSchemaWasEmpty is set.
                Schema schemaBefore = se.schema != null ? se.schema : new Schema();
                fillNewSchema(csRet, newComputedSchema, schemaBefore, false);
                csRet.newSchema = csRet.newSchema.fixup();

                logger.trace(() -> "Find differences with " + JSON.log(csRet.newSchema));
                csRet.incompatibilities = SchemaComparator.findDifferences(schemaBefore, csRet.newSchema, true, false);
                logger.info("Differences: " + JSON.log(csRet.incompatibilities));

                if (schemaBefore.columns.isEmpty()) {
                    csRet.previousSchemaWasEmpty = true;
                }
                ret.computables.add(csRet);
                ret.totalIncompatibilities += csRet.incompatibilities.size();
            } else { // classic dataset
                // Classic dataset path: the dataset decides whether string size changes count as
                // incompatibilities.
                ComputableSchemaAutoupdateResult dsRet = ComputableSchemaAutoupdateResult.forDataset();
                dsRet.datasetName = ro.ref;
                Dataset dataset = datasetAccessService.getMandatory(loc.getProjectKey(), loc.getName());
                boolean stringSizeChangeAsIncompatibility = SchemaComparator.isStringSizeChangeAsIncompatibility(dataset);
                // For datasets on the V1 type system the computed schema's types are brought back
                // to V1 before merging, so both schemas are compared in the dataset's own type
                // system.
                if (newComputedSchema != null && dataset.getTypeSystemVersion() == SerializedDataset.TypeSystemVersion.V1) {
                    newComputedSchema.rewindTypesToV1FromOrigin(recipe.getType());
                }

                Schema schemaBefore = dataset.getSchema();
                fillNewSchema(dsRet, newComputedSchema, schemaBefore, stringSizeChangeAsIncompatibility);

                // The dataset is real here, so isLastInFlow comes from the flow graph.
                fillDatasetSchemaUpdateResultStep2(authCtx, dsRet, dataset, schemaBefore, false, stringSizeChangeAsIncompatibility);

                ret.computables.add(dsRet);
                ret.totalIncompatibilities += dsRet.incompatibilities.size();
            }
        }

        return ret;
    }
    
    /**
     * Same as the overload below, with the string size rule taken from the dataset.
     */
    public void fillDatasetSchemaUpdateResultStep2(AuthCtx authCtx, ComputableSchemaAutoupdateResult dsRet, Dataset dataset, Schema schemaBefore, boolean datasetIsFake)
    		throws IOException, DKUSecurityException {
        boolean stringSizeChangeAsIncompatibility = SchemaComparator.isStringSizeChangeAsIncompatibility(dataset);
        fillDatasetSchemaUpdateResultStep2(authCtx, dsRet, dataset, schemaBefore, datasetIsFake, stringSizeChangeAsIncompatibility);
    }
    
    /**
     * Order matters: fixup, partitioning adjustment and the dataset's own constraint fixup all
     * change newSchema before the comparison, so incompatibilities describe the schema that would
     * actually be saved. Messages from the constraint fixup are added to dsRet.messages, and
     * incompatibilities is replaced, not appended to.
     */
    public void fillDatasetSchemaUpdateResultStep2(AuthCtx authCtx, ComputableSchemaAutoupdateResult dsRet, Dataset dataset, Schema schemaBefore, boolean datasetIsFake,
    		boolean stringSizeChangeAsIncompatibility) throws IOException, DKUSecurityException {
		dsRet.newSchema = dsRet.newSchema.fixup();
        ManagedDatasetsHelper.doTheUglyPartitioningDance(dataset, dsRet.newSchema, schemaBefore);
        InfoMessage.InfoMessages fixupMessages = dataset.fixupSchemaPerDatasetConstraint(authCtx, dsRet.newSchema);
        dsRet.messages.mergeFrom(fixupMessages);

        logger.trace(() -> "Find differences with " + JSON.log(dsRet.newSchema));
        dsRet.incompatibilities = SchemaComparator.findDifferences(schemaBefore, dsRet.newSchema, true, stringSizeChangeAsIncompatibility);
        logger.info("Differences: " + JSON.log(dsRet.incompatibilities));

        // schemaBefore and its column list must be non-null here.
        if (schemaBefore.columns.isEmpty()) {
            dsRet.previousSchemaWasEmpty = true;
        }


        dsRet.isPartitioned = dataset.getPartitioningSchema().isPartitioned();
        dsRet.isHDFS = DatasetInspector.canHDFS(dataset);

        // A fake dataset has no place in the flow, so it is treated as last without a graph
        // lookup.
        if (datasetIsFake) {
            dsRet.isLastInFlow = true;
        } else {
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                dsRet.isLastInFlow = flowGraphService.getSuccessorRecipesAccrossProjectsUnsafe(dataset.getLoc()).isEmpty();
            }
        }
    }

    /**
     * Saves the new schema at once and returns a Callable with the remaining work. For datasets
     * the schema is saved only when it differs; dropping and re-creating data and the metastore
     * sync run only when the Callable is called, and even an unchanged schema still triggers the
     * drop and re-create if requested. For streaming endpoints the Callable does nothing more.
     */
    public Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings> updateComputableOutputSchemaForRecipe(final AuthCtx authCtx, String recipeProjectKey, FlowComputable.FCType computableType, final AnyLoc computableLoc, Schema newSchema,
                                                                                                         final boolean dropAndRecreate, boolean synchronizeMetastore, JsonObject extraOptions) throws Exception {
        final RecipeSaveService.RecipeSchemaUpdatedWarnings ret = new RecipeSaveService.RecipeSchemaUpdatedWarnings();
        if (computableType == FlowComputable.FCType.DATASET) {
            Dataset dataset = datasetAccessService.getMandatory(computableLoc);
            // The handler is built before the save so the drop can later run on it; it is closed
            // on a failed save or after the drop.
            final DatasetHandler dh = dropAndRecreate ? DatasetHandlerFactory.build(authCtx, dataset) : null;


            Schema schemaBefore = dataset.getSchema();
            if (schemaBefore == null) {
                schemaBefore = new Schema();
            }

            // Change is detected by comparing pretty JSON text, so any difference in columns,
            // their order, attributes or metadata counts.
            if (!JSON.pretty(schemaBefore).equals(JSON.pretty(newSchema))) {
                if (dropAndRecreate) {
                    // Check that the dataset can be added to the list of never built datasets.
                    if (neverBuiltComputablesCacheService.canBeAdded(dataset)) {
                        SerializedDataset serializedDataset = dataset.serialize();
                        neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(serializedDataset));
                    }
                }
                logger.info("Saving update of schema for dataset " + dataset.getName());
                dataset.setSchema(newSchema);
                WithMessages<SerializedDataset> actuallyWritten;
                try {
                    actuallyWritten = datasetSaveService.save(dataset.getProjectKey(), dataset.getName(), dataset.serialize(), authCtx);
                } catch (Exception e) {
                    if (dh != null) dh.close();
                    throw e;
                }
                // Later steps use the dataset as actually written by the save service, not the
                // in-memory copy.
                dataset = Dataset.fromSerialized(actuallyWritten.value);
            } else {
                logger.info("Schema was not modified");
            }

            final Dataset datasetFinal = dataset;
            // When dropAndRecreate is set: clears the old data and structure (a failure there is
            // only logged), always closes the first handler, clears the dataset's resources, then
            // creates managed data with a new handler closed by try-with-resources.
            final Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings> dr = new Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings>() {
                public RecipeSaveService.RecipeSchemaUpdatedWarnings call() throws Exception {
                    if (dropAndRecreate) {
                        logger.info("Dropping previous data for " + datasetFinal.getFullName());
                        try {
                            dh.clearAllDataAndStructure();
                        } catch (Exception e) {
                            logger.warn("Failed to drop previous data", e);
                        } finally {
                            dh.close();
                        }

                        logger.info("Clearing dataset resources for " + datasetFinal.getFullName());
                        datasetDeletionService.clearResources_NT(datasetFinal, null);

                        logger.infoV("Will re-create managed data for %s", datasetFinal.getFullName());
                        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, datasetFinal)) {
                            dh.createManaged();
                        }
                    }
                    return ret;
                }
            };
            
            // Metastore sync is added only when asked for, the saved dataset is HDFS-capable and
            // metastore support is enabled for the recipe's project; it runs after the drop and
            // re-create.
            if (synchronizeMetastore && DatasetInspector.canHDFS(dataset) && metastoreInspectionService.metastoreSupportEnabled(authCtx, recipeProjectKey)) {
                return new Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings>() {
                    public RecipeSaveService.RecipeSchemaUpdatedWarnings call() throws Exception {
                        dr.call();
                        logger.infoV("Will metastore-synchronize for %s", datasetFinal.getFullName());
                        try (HiveMetastoreSynchronizer synchronizer = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx)) {
                            synchronizer.synchronizeOneDataset(datasetFinal, false, true, HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
                        }
                        return ret;
                    }
                };
            } else {
                return new Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings>() {
                    public RecipeSaveService.RecipeSchemaUpdatedWarnings call() throws Exception {
                        dr.call();
                        return ret;
                    }
                };
            }
        } else if (computableType == FlowComputable.FCType.STREAMING_ENDPOINT) {
            // Streaming endpoint path; a missing schema is compared as an empty one.
            StreamingEndpoint se = streamingEndpointsDAO.getMandatory(computableLoc);

            Schema schemaBefore = se.schema;
            if (schemaBefore == null) {
                schemaBefore = new Schema();
            }
            
            boolean extraChange = false;
            // ksqlParams options apply only to endpoints of type "kafka"; the detected settings
            // are merged into the endpoint params, and a reported change forces a save even if the
            // schema text is the same.
            if (extraOptions != null && extraOptions.has("ksqlParams") && "kafka".equals(se.type)) {
            	KafkaStreamingEndpointParams.KsqlParamsChanges detected = (KafkaStreamingEndpointParams.KsqlParamsChanges) JSON.parse(extraOptions.get("ksqlParams").getAsJsonObject(), KafkaStreamingEndpointParams.KsqlParamsChanges.class);
            	KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
            	extraChange = params.mergeDetectedSettings(detected);
            }

            if (!JSON.pretty(schemaBefore).equals(JSON.pretty(newSchema)) || extraChange) {
            	logger.info("Saving update of schema for streaming endpoint " + computableLoc);
                se.schema = newSchema;
                streamingEndpointsDAO.save(se);
            } else {
                logger.info("Schema was not modified");
            }
            // Nothing is deferred for endpoints; the Callable only returns the warnings object.
            return new Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings>() {
                public RecipeSaveService.RecipeSchemaUpdatedWarnings call() throws Exception {
                    return ret;
                }
            };
        } else {
            // Only datasets and streaming endpoints are handled; any other type ends in an Error.
            throw new Error("unreachable");
        }
    }

    /**
     * Sets the same two flags as the second step, without any schema comparison.
     */
    public void fillAutoupdateFlags(ComputableSchemaAutoupdateResult dsRet, Dataset dataset) {
        dsRet.isPartitioned = dataset.getPartitioningSchema().isPartitioned();
        dsRet.isHDFS = DatasetInspector.canHDFS(dataset);
    }



    /**
     * Checks a saved recipe, loaded with its payload from the DAO, and may let the computer update
     * it before comparing output schemas. DontWantToCompute thrown while setting up in the
     * transaction propagates directly; one thrown during computation is logged and rethrown
     * unchanged.
     */
    public RecipeSchemaAutoupdateResult checkRecipe(AuthCtx authCtx, String projectKey, String recipeName, boolean performExpensive, JsonObject recipeUpdateOptions) throws Exception {
        RecipeSchemaComputer computer = null;
        RecipeDesc desc;
        SerializedRecipe sr = null;
        try (Transaction t = transactionService.beginRead()) {
            sr = recipesDAO.getMandatory(projectKey, recipeName);
            logger.info("Checking recipe " + recipeName + " of type " + sr.type);
            JobActivity activity = new JobActivity(validationService.getSampleSubgraph(new FlowRecipe(sr)));
            RecipeMeta rm = RecipeRegistry.getMeta(activity);
            desc = rm.getRecipeDesc();

            // First we have to check if there IS an output - best checks would have been useless on no output
            if (sr.getOutputsForRole("main").size() == 0) {
                Optional<RecipeDesc.IORoleDef> mainRole = desc.outputRoles.stream().filter(r -> "main".equals(r.name)).findFirst();
                if (!mainRole.isPresent()) throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "No main output role ?");
                if (mainRole.get().required) throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY, "No main output ?");
            }

            switch (rm.getOutputSchemasComputability()) {
            case NONE:
                logger.warn("Cannot compute schema on " + rm.getType());
                throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_ON_RECIPE_TYPE, "Output schema can't be automatically computed on '" + rm.getType() + "' recipes");
            // With performExpensive set, EXPENSIVE falls through to default and is computed like
            // any other type.
            case EXPENSIVE:
                if (!performExpensive) {
                    throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_EXPENSIVE, "'Expensive' checks are disabled");
                }
            default:
                break;
            }

            computer = rm.buildSchemaComputer(authCtx, activity);
            if (computer instanceof RecipeSchemaComputer.RecipeSchemaComputerWithPayload) {
                // The payload may be null when the recipe has none stored.
                String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
                ((RecipeSchemaComputer.RecipeSchemaComputerWithPayload)computer).setPayload(payload);
            }
        }
        try {
            RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();
            logger.info("Computer can update: " + computer.canUpdateRecipe());
            // A failed auto-update is logged and the result stays the empty one made above, so the
            // check still runs against the old recipe.
            if (computer.canUpdateRecipe()) {
                try {
                    ret = computer.updateRecipe_NT(recipeUpdateOptions);
                } catch (Exception e) {
                    logger.warn("Unable to auto-update recipe, proceeding with old version", e);
                }
            } else {
                ret = new RecipeSchemaAutoupdateResult();
            }

            // The diff is merged into the update result, so an updatedRecipe set by
            // updateRecipe_NT is kept over any from the diff.
            if (computer.computesDiffItself()) {
                ret.merge(computer.getAutoupdateResult_NT());
            } else {
                for (RecipeDesc.IORoleDef role: desc.outputRoles) {
                    if (!role.hasSchema()) continue;
                    List<Schema> computedSchemas = computer.getSchemasForOutputRole_NT(role.name);

                    try (Transaction t = transactionService.beginRead()) {
                        ret.merge(getSchemaUpdateResult(authCtx, sr, computedSchemas, role.name));
                    }
                }
            }

            return ret;
        } catch (RecipeSchemaComputer.DontWantToCompute e) {
            logger.info("Schema computer decided it did not want to compute: " + ExceptionUtils.getMessageWithCauses(e));
            throw e;
        }
    }

    /**
     * Shared by the service and its inner Callables for trace, info and warning output.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipeschema");
}
