/*
 * Supports recipe validation and recipe runs in a flow, built around FlowRecipe subgraphs and the
 * recipe type's role definitions. Partition-dependency tests run in two steps that share one
 * PdepTestResult: prepareTestPdep resolves the matching dependency specs into evaluators, then
 * testPdep_NT evaluates them and gathers the dependent input partition ids.
 * getValidationRunnableSubgraph does the output-partition work in the caller's transaction and
 * returns a callable for the deferred input-partition work, while getSampleSubgraph fills a
 * subgraph with random sample partitions. checkComplianceWithRecipeDesc uses that sample subgraph
 * to resolve references before checking every role. runRecipeFromUI_NT turns a UI mode and
 * partition selections into a JobDef, using computeTargetPartition, and starts the job inside its
 * own read transactions.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.JobDef.JobOutput;
import com.daltetra.dip.coremodel.JobDef.JobTriggerType;
import com.daltetra.dip.coremodel.JobDef.JobType;
import com.daltetra.dip.coremodel.JobDef.ReverseJobStartingPoint;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.SerializedRecipe.SDep;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.ComputeImpactedInputPartitions;
import com.daltetra.dip.dataflow.ComputeImpactedOutputPartitions;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.pdep.DimensionDependencyEvaluator;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.dataflow.pdep.EvaluatorFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc.IOArity;
import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.AvailableVariable;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService.DetransactionalizedCallable;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericRecipesValidationService {

    /**
     * Validation messages plus an insertion-ordered map of AvailableVariable entries keyed by
     * string; no method of this service fills the map.
     */
    public static class RecipeValidationResult extends InfoMessages {
        public LinkedHashMap<String, AvailableVariable> substitutionVariables;
    }

    /**
     * Spring-injected collaborators. The dataset access service, the folder, saved model and
     * evaluation store DAOs serve as a chain of fallbacks when prepareTestPdep resolves
     * references; datasetsDAO loads dataset definitions for subgraphs and checks.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private VariablesService variablesService;
    @Autowired private TransactionService transactionService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private FlowGraphService flowGraphService;

    /**
     * State shared by prepareTestPdep and testPdep_NT. The caller must set validationResult first,
     * since both methods write failures into it. output holds the id of the sampled target value,
     * overwritten by each matching entry so the last one wins. sortedInputs is a TreeSet, so ids
     * collected from several entries are merged without duplicates and kept in lexicographic
     * order.
     */
    static class PdepTestResult {
        RecipeValidationResult validationResult;
        String output;
        TreeSet<String> sortedInputs = new TreeSet<>();
    }

    /**
     * One dependency selected for testing, holding the spec, the input dimension, the sampled
     * target value and the built evaluator, so testPdep_NT can evaluate it later without further
     * lookups.
     */
    static class PdepTestEntry {
        DimensionDependencySpec spec;
        Dimension inputDimension;
        DimensionValue targetVal;
        DimensionDependencyEvaluator evaluator;
    }

    /**
     * Resolves the recipe's partition dependencies and keeps those whose input and input dimension
     * match the ones under test. It returns an empty list when nothing matches, and null after
     * recording a fatal message when an evaluator cannot be built. The recipe object passed in is
     * renamed to "testRecipe" as a side effect before a standalone one-recipe graph is built from
     * it.
     */
    public List<PdepTestEntry> prepareTestPdep(AuthCtx authCtx, SerializedRecipe recipe, String pdepInputRef, SDep dep, PdepTestResult ret) throws Exception {
        List<PdepTestEntry> entries = new ArrayList<>();
        // Resolved against the recipe's project so the full-name comparison below works for both
        // local and project-qualified references.
        AnyLoc pdepInputLoc = AnyLoc.resolveSmart(recipe.getProjectKey(), pdepInputRef);
        recipe.name = "testRecipe";
        FlowGraph graph = new FlowGraph();
        FlowRecipe frecipe = graph.buildSingleRecipe(recipe);

        // The input of every spec is resolved before the match test, so a missing input in any
        // spec throws NotFoundException even when that spec is not the one under test.
        for(DimensionDependencySpec spec : frecipe.getPartitionDeps()) {
            DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, spec.inputDataset);
            Partitionable partInput = datasetAccessService.getOrNull(inputLoc);
            // Inputs are looked up in order through dataset access, managed folders, then saved
            // models; evaluation stores are not tried for inputs, unlike the output lookup below.
            if (partInput == null) {
                partInput = managedFolderDAO.getOrNull(inputLoc);
                if (partInput == null) {
                    partInput = savedModelsDAO.getOrNull(inputLoc);
                    if (partInput == null) {
                        throw new NotFoundException("Input element element does not exist: " + inputLoc.getFullName());
                    }
                }
            }
            // A spec is kept only if both its input full name equals pdepInputRef's and its input
            // dimension equals dep.idim; several specs can match, each giving one entry.
            if (!pdepInputLoc.getFullName().equals(inputLoc.getFullName()) || !spec.inputDimension.equals(dep.idim)) {
                logger.debug("Pdep is not what we must test: candidate=" + JSON.log(spec)+ " toTest="+JSON.log(dep));
                continue;
            }

            Partitionable output = null;
            // The output is optional. When dep.out is set it must resolve through one of four
            // stores, including evaluation stores, or NotFoundException is thrown.
            if(dep.out != null) {
                output = datasetAccessService.getOrNull(recipe.projectKey, dep.out);
                if(output == null) {
                    output = managedFolderDAO.getOrNull(recipe.projectKey, dep.out);
                    if(output == null) {
                        output = savedModelsDAO.getOrNull(recipe.projectKey, dep.out);
                        if(output == null) {
                            output = modelEvaluationStoresDAO.getOrNull(recipe.projectKey, dep.out);
                            if(output == null) {
                                throw new NotFoundException("Output element does not exist: " + dep.out);
                            }
                        }
                    }
                }
            }

            logger.info("Testing pdep: input=" + partInput.getFullName() + " dep= " + JSON.log(spec) );
            DimensionDependencyEvaluator evaluator = null;
            // A failure here stops the whole preparation: the fatal message is recorded and null
            // is returned, so no entries from later specs are produced.
            try {
                evaluator = EvaluatorFactory.build(authCtx, recipe.projectKey, variablesService, partInput, spec, recipe.redispatchPartitioning);
            } catch(IllegalArgumentException e) {
                logger.warn("Pdep test failed", e);
                ret.validationResult.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_PDEP, "%s", ExceptionUtils.getMessageWithCauses(e));
                //Don't do the rest
                return null;
            }
            // targetVal stays null when there is no output dimension, no output, or an
            // unpartitioned output; the evaluator then receives a null target in testPdep_NT.
            DimensionValue targetVal = null;
            if(dep.odim != null && output != null && output.getPartitioningSchema().isPartitioned()) {
                Dimension odim = output.getPartitioningSchema().getDimension(dep.odim);
                // One random value of the named output dimension serves as the sample target, and
                // its id is reported as ret.output.
                targetVal = Partition.randomSamplePartition(odim);
                ret.output = targetVal.id();
            }

            logger.info("Evaluating pdep: evaluator=" + evaluator
                    + " targetVal=" + targetVal
                    + " idim=" + JSON.log(partInput.getPartitioningSchema().getDimension(dep.idim)));

            PdepTestEntry entry = new PdepTestEntry();
            entry.spec = spec;
            // The input dimension comes from the input's partitioning scheme using dep.idim, which
            // the match test above already equated with the spec's input dimension.
            entry.inputDimension = partInput.getPartitioningSchema().getDimension(dep.idim);
            entry.targetVal = targetVal;
            entry.evaluator = evaluator;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Evaluates the entries prepared by prepareTestPdep, collecting every dependent input value id
     * into ret.sortedInputs. A null list from prepareTestPdep must not be passed here, since
     * iterating it throws NullPointerException.
     */
    public void testPdep_NT(PdepTestResult ret, List<PdepTestEntry> entries) throws Exception {

        // With assertions enabled, this requires that preparation recorded no message, so a failed
        // preparation is never followed by evaluation.
        assert (!ret.validationResult.anyMessage);

        for(PdepTestEntry entry: entries) {
            logger.info("Evaluating pdep: evaluator=" + entry.evaluator
                    + " targetVal=" + entry.targetVal
                    + " idim=" + JSON.log(entry.inputDimension));

            try {
                // The evaluator maps the sampled output value to the input dimension values it
                // needs. For example, entries yielding b,a and a,c leave sortedInputs as a,b,c.
                List<DimensionValue> dependentValues = entry.evaluator.getDependent(entry.targetVal, entry.inputDimension);
                for(DimensionValue dv: dependentValues) {
                    ret.sortedInputs.add(dv.id());
                }
            }catch(IllegalArgumentException e) {
                logger.warn("Pdep test failed", e);
                ret.validationResult.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_PDEP, "%s", ExceptionUtils.getMessageWithCauses(e));
                //Keep on with the other pdeps
            }
        }

    }

    /**
     * Builds the recipe's runnable subgraph for one target partition, splitting the work in two.
     * Output partitions, and the preparation of input partitions, are computed now in the caller's
     * transaction. The returned callable finishes the input-partition computation outside it, so
     * the subgraph's source partitions are filled only after call_NT runs.
     */
    public DetransactionalizedCallable<RecipeRunnableSubgraph> getValidationRunnableSubgraph(AuthCtx authCtx, FlowRecipe recipe, String targetPartitionSpec) throws Exception {
        // A blank spec is treated like a missing one, so a partition is then sampled instead of
        // parsed from whitespace.
        if(StringUtils.isBlank(targetPartitionSpec)) targetPartitionSpec = null;

        // Obtain a partitionned target (or the main target)
        RecipeRunnableSubgraph realSubgraph = new RecipeRunnableSubgraph(recipe);

        // A recipe without targets has nothing to partition, so the subgraph is returned
        // unchanged.
        if(realSubgraph.getTargets().size() == 0) {
            return new DetransactionalizedCallable<RecipeRunnableSubgraph>() {
                @Override
                public RecipeRunnableSubgraph call_NT() throws Exception {
                    return realSubgraph;
                }
            };
        }

        // For now, we just use the first target that is actually partitioned as a base for computing the output and input partitions.
        PartitionRefreshCommand prc = null;

        // Walks the partitioned targets until one whose scheme really is partitioned is found. If
        // none is, the last target's unpartitioned scheme is used.
        List<FlowPartitionable> flowPartitionables = realSubgraph.getPartitionedTargets();
        if(flowPartitionables.size() > 0) {
            Iterator<FlowPartitionable> iter = flowPartitionables.iterator();
            FlowPartitionable flowPartitionable = iter.next();
            PartitioningScheme scheme = flowPartitionable.getPartitioned(datasetsDAO).getPartitioningSchema();
            while(!scheme.isPartitioned() && iter.hasNext()) {
                flowPartitionable = iter.next();
                scheme = flowPartitionable.getPartitioned(datasetsDAO).getPartitioningSchema();
            }

            // Without a requested spec, a random partition of the chosen scheme is used as the
            // sample.
            if (targetPartitionSpec == null && scheme.isPartitioned()) {
                targetPartitionSpec = Partition.randomSamplePartition(scheme).id();
            }
            // Project variables in the spec are expanded first. The spec may describe several
            // partitions, but only the first one drives the refresh command.
            targetPartitionSpec = VariablesUtils.expand(recipe.getProjectKey(), targetPartitionSpec);
            prc = new PartitionRefreshCommand((FlowComputable) flowPartitionable, PartitionFactory.fromPartitionSpec(scheme, targetPartitionSpec).get(0));
        } else {
            // No partitioned targets: the first target is refreshed with a partition built from
            // null.
            prc = new PartitionRefreshCommand(realSubgraph.getTargets().get(0), new Partition(null));
        }

        // Compute output partitions
        ComputeImpactedOutputPartitions co = new ComputeImpactedOutputPartitions(datasetsDAO, prc, realSubgraph);
        // Fills the subgraph's target partitions from the refresh command; the input computation
        // below depends on them.
        co.compute();
        logger.info("computed output partitions: " + realSubgraph.getTargetPartitions());

        // Compute input partitions
        if(!recipe.isGenerator() && recipe.getPredecessors().size() > 0) {
            ComputeImpactedInputPartitions ci = new ComputeImpactedInputPartitions(authCtx, realSubgraph, null);

            // The computer is created with new, so its Spring dependencies are injected by hand
            // before use.
            SpringUtils.getInstance().autowire(ci);

            // prepare_T must run here, inside the caller's transaction; only compute_NT is
            // deferred to the callable.
            ci.prepare_T();
            return new DetransactionalizedCallable<RecipeRunnableSubgraph>() {
                @Override
                public RecipeRunnableSubgraph call_NT() throws Exception {
                    ci.compute_NT();
                    logger.info("computed input partitions : " + realSubgraph.getSourcePartitions());
                    return realSubgraph;
                }
            };
        }
        // Generator or predecessor-less recipe: the callable just hands back the subgraph with its
        // output partitions.
        return new DetransactionalizedCallable<RecipeRunnableSubgraph>() {
            @Override
            public RecipeRunnableSubgraph call_NT() throws Exception {
                return realSubgraph;
            }
        };
    }

    /** Builds the recipe subgraph using a sample partition for each partitioned input and output */
    public RecipeRunnableSubgraph getSampleSubgraph(FlowRecipe recipe) throws Exception {

        // Every input becomes a source and every output a target with no role. Saved model inputs
        // and outputs get a partition built from null, while retrievable knowledge inputs get
        // Partition.newNP(). Streaming endpoints, and knowledge bank outputs, get no partition
        // entry at all.
        RecipeRunnableSubgraph subgraph = new RecipeRunnableSubgraph(recipe);
        SerializedRecipe sr = recipe.getModel();

        for(InputRole irole : sr.getInputsUnsafe().values()) {
            for(RecipeInput recipeInput : irole.items) {

                FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeInput.ref);
                // Types not listed in this switch are neither added to the subgraph nor given a
                // partition.
                switch(computable.getType()) {
                    case DATASET:
                        FlowDataset fds = (FlowDataset) computable;
                        subgraph.addSource_NoRole(fds);
                        Partition sample = Partition.randomSamplePartition(fds.getMandatoryUnsafe(datasetsDAO).getPartitioningSchema());
                        // Source partitions map the full id to a one-element list, whereas target
                        // partitions below map the full id to a single Partition.
                        subgraph.getSourcePartitions().put(fds.getFullId(), Lists.newArrayList(sample));
                        break;
                    case SAVED_MODEL:
                        FlowSavedModel fsm = (FlowSavedModel) computable;
                        subgraph.addSource_NoRole(fsm);
                        // A saved model input is treated as unpartitioned, whatever its own
                        // scheme.
                        subgraph.getSourcePartitions().put(fsm.getFullId(), Lists.newArrayList(new Partition(null)));
                        break;
                    case MANAGED_FOLDER:
                        FlowManagedFolder fmf = (FlowManagedFolder) computable;
                        subgraph.addSource_NoRole(fmf);
                        sample = Partition.randomSamplePartition(fmf.getManagedFolder().getPartitioningSchema());
                        subgraph.getSourcePartitions().put(fmf.getFullId(), Lists.newArrayList(sample));
                        break;
                    case MODEL_EVALUATION_STORE:
                        FlowModelEvaluationStore fmes = (FlowModelEvaluationStore) computable;
                        subgraph.addSource_NoRole(fmes);
                        sample = Partition.randomSamplePartition(fmes.getModelEvaluationStore().getPartitioningSchema());
                        subgraph.getSourcePartitions().put(fmes.getFullId(), Lists.newArrayList(sample));
                        break;
                    case RETRIEVABLE_KNOWLEDGE:
                        FlowRetrievableKnowledge frk = (FlowRetrievableKnowledge) computable;
                        subgraph.addSource_NoRole(frk);
                        subgraph.getSourcePartitions().put(frk.getFullId(), Lists.newArrayList(Partition.newNP()));
                        break;
                    case STREAMING_ENDPOINT:
                        FlowStreamingEndpoint fse = (FlowStreamingEndpoint) computable;
                        subgraph.addSource_NoRole(fse);
                        // Added as a source only; no entry is put in the source partitions map.
                        break;
                }
            }
        }

        for(OutputRole orole : sr.getOutputsUnsafe().values()) {
            for(RecipeOutput recipeOutput : orole.items) {
                FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeOutput.ref);
                // Same dispatch as for inputs, except that knowledge bank targets get no
                // partition.
                switch(computable.getType()) {
                    case DATASET:
                        FlowDataset outFds = (FlowDataset) computable;
                        subgraph.addTarget_NoRole(outFds);
                        subgraph.getTargetPartitions().put(
                                outFds.getFullId(),
                                Partition.randomSamplePartition(outFds.getMandatoryUnsafe(datasetsDAO).getPartitioningSchema())
                        );
                        break;
                    case SAVED_MODEL:
                        FlowSavedModel fsm = (FlowSavedModel) computable;
                        subgraph.addTarget_NoRole(fsm);
                        subgraph.getTargetPartitions().put(fsm.getFullId(), new Partition(null));
                        break;
                    case MANAGED_FOLDER:
                        FlowManagedFolder fmf = (FlowManagedFolder) computable;
                        subgraph.addTarget_NoRole(fmf);
                        subgraph.getTargetPartitions().put(fmf.getFullId(),
                                Partition.randomSamplePartition(fmf.getManagedFolder().getPartitioningSchema()));
                        break;
                    case MODEL_EVALUATION_STORE:
                        FlowModelEvaluationStore fmes = (FlowModelEvaluationStore) computable;
                        subgraph.addTarget_NoRole(fmes);
                        subgraph.getTargetPartitions().put(fmes.getFullId(),
                                Partition.randomSamplePartition(fmes.getModelEvaluationStore().getPartitioningSchema()));
                        break;
                    case RETRIEVABLE_KNOWLEDGE:
                        FlowRetrievableKnowledge frk = (FlowRetrievableKnowledge) computable;
                        subgraph.addTarget_NoRole(frk);
                        break;
                    case STREAMING_ENDPOINT:
                        FlowStreamingEndpoint fse = (FlowStreamingEndpoint) computable;
                        subgraph.addTarget_NoRole(fse);
                        break;
                }
            }
        }

        return subgraph;
    }

    public void checkTargetsAreWritable(JobActivity activity) throws Exception {
        // Only dataset targets are checked; every other type passes. The first read-only dataset
        // throws ERR_RECIPE_INCONSISTENT_I_O.
        for(FlowComputable target : activity.getSubgraph().getTargets()) {
            switch(target.getType()) {
                case DATASET:
                    Dataset targetDataset = ((FlowDataset) target).getMandatoryUnsafe(datasetsDAO);
                    if(DatasetUtils.isReadOnly(targetDataset)) {
                        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Output dataset is read-only: " + targetDataset.getFullName());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks a recipe's inputs and outputs against the role definitions of its type and throws on
     * the first violation. A sample subgraph is built only so that each reference can be resolved
     * to its FlowComputable; its sampled partitions are not used.
     */
    public void checkComplianceWithRecipeDesc(AuthCtx authCtx, SerializedRecipe recipe) throws Exception {

        // Fails unless a transaction is attached, because the lookups below read flow objects and
        // datasets.
        TransactionContext.assertAttachedTransaction();

        FlowRecipe fr = new FlowRecipe(recipe);
        RecipeRunnableSubgraph subgraph = getSampleSubgraph(fr);

        RecipeMeta recipeMeta = RecipeRegistry.getMeta(recipe.type);
        RecipeDesc recipeDesc = recipeMeta.getRecipeDesc();

        // A recipe with no name yields a null payload, which causes the payload-dependent
        // availability checks below to be skipped.
        String payload = recipe.name == null ? null : recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);

        // Both maps are keyed by full name, matched below by resolving each reference against the
        // recipe's project.
        Map<String, FlowComputable> sources = subgraph.getSourcesMap();
        Map<String, FlowComputable> targets = subgraph.getTargetsMap();

        for(IORoleDef role : recipeDesc.inputRoles) {
            List<RecipeInput> inputs = recipe.getInputsForRole(role.name);

            // When the recipe is saved: The payload is not known at that point, but it will be later when the recipe is run/validated.
            // Here, we assume that it's ok.
            if (!role.availabilityDependsOnPayload || payload != null) {

                // Roles whose availability does not depend on the payload are always available.
                boolean isRoleAvailable = role.availabilityDependsOnPayload ? recipeMeta.isInputRoleAvailableForPayload(role, payload) : true;

                // An unavailable role must be empty and an available required role must have at
                // least one item; a role that is neither only has its arity checked.
                if (!isRoleAvailable && inputs.size() > 0) {
                    throw ErrorContext.icef("Input role '%s' is unsupported for recipe type %s: shouldn't be filled", role.name, recipe.type);
                }

                if (isRoleAvailable && role.required && inputs.size() == 0) {
                    throw ErrorContext.icef("Input role '%s' is required for recipe type %s: no inputs found", role.name, recipe.type);
                }
            }

            // The arity check runs even when the payload-dependent checks were skipped; for
            // example, a UNARY role with 2 inputs fails with "2 inputs found".
            if(role.arity == IOArity.UNARY && inputs.size() > 1) {
                throw ErrorContext.icef("Input role '%s' requires one input: %s inputs found", role.name, inputs.size());
            }

            // Per-input checks run in a fixed order: kind of object first, then type constraints;
            // the first failed check throws.
            for(RecipeInput input : inputs) {
                AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, input.ref);
                FlowComputable source = sources.get(loc.getFullName());

                if(!role.acceptsManagedFolder && source.getType() == FCType.MANAGED_FOLDER) {
                    throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept folders)", input.ref, role.name);
                }

                if(!role.acceptsEvaluationStore() && source.getType() == FCType.MODEL_EVALUATION_STORE) {
                    throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept evaluation stores)", input.ref, role.name);
                }

                // Saved models are accepted or rejected by kind: ML models need acceptsMLModel and
                // LLMs need acceptsPromptableModel.
                if(source.getType() == FCType.SAVED_MODEL) {
                    FlowSavedModel flowSavedModel = (FlowSavedModel) source;
                    if(!role.acceptsMLModel && flowSavedModel.getSavedModel().savedModelType.isML()) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept ML models)", input.ref, role.name);
                    }
                    if(!role.acceptsPromptableModel && flowSavedModel.getSavedModel().savedModelType.isLLM()) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept LLMs)", input.ref, role.name);
                    }
                }

                if(!role.acceptsDataset && source.getType() == FCType.DATASET) {
                    throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept datasets)", input.ref, role.name);
                }
                if(!role.acceptsStreamingEndpoint && source.getType() == FCType.STREAMING_ENDPOINT) {
                    throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept streaming endpoints)", input.ref, role.name);
                }

                if(!role.acceptsRetrievableKnowledge && source.getType() == FCType.RETRIEVABLE_KNOWLEDGE) {
                    throw ErrorContext.icef("Invalid input: '%s' (role '%s' does not accept knowledge bank)", input.ref, role.name);
                }

                // A streaming endpoint with no strict type and no accepted types needs no further
                // check. Otherwise both constraints, when set, are tested against the endpoint's
                // type.
                if(source.getType() == FCType.STREAMING_ENDPOINT) {
                    if(!StringUtils.isNotBlank(role.mustBeStrictlyType) && role.acceptedTypes == null) {
                        continue;
                    }
                    FlowStreamingEndpoint sourceSE = (FlowStreamingEndpoint) source;
                    StreamingEndpoint streamingEndpoint = sourceSE.getStreamingEndpoint();

                    if(StringUtils.isNotBlank(role.mustBeStrictlyType) && !role.mustBeStrictlyType.equals(streamingEndpoint.getType())) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts streaming endpoints type %s)", input.ref, role.name, role.mustBeStrictlyType);
                    }

                    if(role.acceptedTypes != null && !role.acceptedTypes.contains(streamingEndpoint.getType())) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts streaming endpoints types %s)", input.ref, role.name, Joiner.on(',').join(role.acceptedTypes));
                    }
                } else {
                    // With no strict type, no accepted types and no mustBeSQL, the input is done.
                    // A role whose only constraint is mustBeSQLAble also takes this continue, so
                    // the SQL-able test below applies only when one of those three is set too.
                    if(!StringUtils.isNotBlank(role.mustBeStrictlyType) && role.acceptedTypes == null && !role.mustBeSQL) {
                        continue;
                    }

                    // When a type constraint exists, anything other than a dataset is rejected,
                    // with the SQL-datasets message in every case.
                    if (!(source instanceof FlowDataset)) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts SQL datasets)", input.ref, role.name);
                    }
                    // TODO: this assumes this dataset exists and is in stage... Should we do a non-recursive build of the dependencies ?
                    Dataset dataset = ((FlowDataset) source).getMandatoryUnsafe(datasetsDAO);

                    // mustBeSQL takes precedence. The weaker SQL-able test, which needs the
                    // caller's auth context, runs only when mustBeSQL is off.
                    if(role.mustBeSQL) {
                        if(!DatasetInspector.isSQLTable(dataset)) {
                            throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts SQL datasets)", input.ref, role.name);
                        }
                    } else if(role.mustBeSQLAble) {
                        if(!DatasetInspector.isSQLAble(authCtx, dataset)) {
                            throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts SQL-compatible datasets)", input.ref, role.name);
                        }
                    }

                    // The strict type must equal the dataset's type exactly, while acceptedTypes
                    // only needs to contain it. The error lists the accepted types joined by
                    // commas.
                    if(StringUtils.isNotBlank(role.mustBeStrictlyType) && !role.mustBeStrictlyType.equals(dataset.getType())) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts datasets type %s)", input.ref, role.name, role.mustBeStrictlyType);
                    }

                    if(role.acceptedTypes != null && !role.acceptedTypes.contains(dataset.getType())) {
                        throw ErrorContext.icef("Invalid input: '%s' (role '%s' only accepts datasets types %s)", input.ref, role.name, Joiner.on(',').join(role.acceptedTypes));
                    }
                }
            }
        }


        // Outputs go through the same rules as inputs, except that there is no SQL-able check,
        // only mustBeSQL.
        for(IORoleDef role : recipeDesc.outputRoles) {
            List<RecipeOutput> outputs = recipe.getOutputsForRole(role.name);

            if (!role.availabilityDependsOnPayload || payload != null) {

                boolean isRoleAvailable = role.availabilityDependsOnPayload ? recipeMeta.isOutputRoleAvailableForPayload(role, payload) : true;

                if (!isRoleAvailable && outputs.size() > 0) {
                    throw ErrorContext.icef("Output role '%s' is unsupported for recipe type %s: shouldn't be filled", role.name, recipe.type);
                }

                if (isRoleAvailable && role.required && outputs.size() == 0) {
                    throw ErrorContext.icef("Output role '%s' is required for recipe type %s: no outputs found", role.name, recipe.type);
                }
            }

            if(role.arity == IOArity.UNARY && outputs.size() > 1) {
                throw ErrorContext.icef("Output role '%s' requires one output: %s outputs found", role.name, outputs.size());
            }

            for(RecipeOutput output : outputs) {
                AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, output.ref);
                // Targets are looked up by full name in the sample subgraph's target map, built
                // from the same references.
                FlowComputable target = targets.get(loc.getFullName());

                if(!role.acceptsManagedFolder && target.getType() == FCType.MANAGED_FOLDER) {
                    throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept folders)", output.ref, role.name);
                }

                if(!role.acceptsEvaluationStore() && target.getType() == FCType.MODEL_EVALUATION_STORE) {
                    throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept evaluation stores)", output.ref, role.name);
                }

                if(target.getType() == FCType.SAVED_MODEL) {
                    FlowSavedModel flowSavedModel = (FlowSavedModel) target;
                    if(!role.acceptsMLModel && flowSavedModel.getSavedModel().savedModelType.isML()) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept ML models)", output.ref, role.name);
                    }
                    if(!role.acceptsPromptableModel && flowSavedModel.getSavedModel().savedModelType.isLLM()) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept LLMs)", output.ref, role.name);
                    }
                }

                if(!role.acceptsDataset && target.getType() == FCType.DATASET) {
                    throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept datasets)", output.ref, role.name);
                }
                if(!role.acceptsStreamingEndpoint && target.getType() == FCType.STREAMING_ENDPOINT) {
                    throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept streaming endpoints)", output.ref, role.name);
                }
                if(!role.acceptsRetrievableKnowledge && target.getType() == FCType.RETRIEVABLE_KNOWLEDGE) {
                    throw ErrorContext.icef("Invalid output: '%s' (role '%s' does not accept knowledge bank)", output.ref, role.name);
                }

                // Streaming endpoint outputs are checked against the strict type and accepted
                // types just as inputs are.
                if(target.getType() == FCType.STREAMING_ENDPOINT) {
                    if(!StringUtils.isNotBlank(role.mustBeStrictlyType) && role.acceptedTypes == null) {
                        continue;
                    }
                    FlowStreamingEndpoint targetSE = (FlowStreamingEndpoint) target;
                    StreamingEndpoint streamingEndpoint = targetSE.getStreamingEndpoint();

                    if(StringUtils.isNotBlank(role.mustBeStrictlyType) && !role.mustBeStrictlyType.equals(streamingEndpoint.getType())) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts streaming endpoints type %s)", output.ref, role.name, role.mustBeStrictlyType);
                    }

                    if(role.acceptedTypes != null && !role.acceptedTypes.contains(streamingEndpoint.getType())) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts streaming endpoints types %s)", output.ref, role.name, Joiner.on(',').join(role.acceptedTypes));
                    }
                } else {
                    if(!StringUtils.isNotBlank(role.mustBeStrictlyType) && role.acceptedTypes == null && !role.mustBeSQL) {
                        continue;
                    }

                    if (!(target instanceof FlowDataset)) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts SQL datasets)", output.ref, role.name);
                    }
                    Dataset dataset = ((FlowDataset) target).getMandatoryUnsafe(datasetsDAO);

                    if(role.mustBeSQL && !DatasetInspector.isSQLTable(dataset)) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts SQL datasets)", output.ref, role.name);
                    }

                    if(StringUtils.isNotBlank(role.mustBeStrictlyType) && !role.mustBeStrictlyType.equals(dataset.getType())) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts datasets type %s)", output.ref, role.name, role.mustBeStrictlyType);
                    }

                    if(role.acceptedTypes != null && !role.acceptedTypes.contains(dataset.getType())) {
                        throw ErrorContext.icef("Invalid output: '%s' (role '%s' only accepts datasets types %s)", output.ref, role.name, Joiner.on(',').join(role.acceptedTypes));
                    }
                }
            }
        }
    }

    /**
     * RUN_ONLY_IF_NO_SUCCESSORS is never executed as such: runRecipeFromUI_NT either returns early
     * asking the user or rewrites it to RUN_RECIPE_ONLY.
     */
    public static enum RunRecipeFromUIMode {
        RUN_RECIPE_ONLY, RUN_REVERSE_BUILD, RUN_ONLY_IF_NO_SUCCESSORS;
    }

    /**
     * started and jobId are set only when a job is launched; hasSuccessorsAndCanDoAReverseBuild is
     * set only on the early return that leaves the choice to the user.
     */
    public static class RunRecipeFromUIResult {
        public boolean started;
        public boolean hasSuccessorsAndCanDoAReverseBuild;
        public String jobId;
    }

    /**
     * Builds and starts a job for one recipe from the UI. The graph is read once in a read
     * transaction and reused later. The mode selects either a non-recursive build of the recipe's
     * direct outputs, with partitions taken from buildPartitions, or a reverse build starting at
     * the recipe.
     */
    public RunRecipeFromUIResult runRecipeFromUI_NT(AuthCtx authCtx,
                                    String projectKey,
                                    String recipeName,
                                    RunRecipeFromUIMode mode,
                                    JsonObject buildPartitions,
                                    boolean forceAutoUpdateSchemaBeforeEachRecipeRun) throws Exception {
        logger.infoV("Prepare run-recipe-from-ui project=%s recipe=%s mode=%s", projectKey, recipeName, mode);
        FlowGraph graph = null;
        FlowRunnable runnable = null;

        // graph and runnable outlive this transaction and are read again in the RUN_RECIPE_ONLY
        // branch inside a new one.
        try(Transaction t = transactionService.beginRead()) {
            graph = flowGraphService.getProjectGraphUnsafe(projectKey);
            String recipeId = new AnyLoc(projectKey, recipeName).getFullName();
            runnable = graph.getRunnable(recipeId);

            if (mode == RunRecipeFromUIMode.RUN_ONLY_IF_NO_SUCCESSORS) {
                boolean hasAnySuccessorRecipe = false;
                // The recipe's successors are its output nodes. The flag is set if any output
                // itself has successors, meaning downstream recipes would be affected.
                for (GraphNode successorRecipe : runnable.getSuccessors()) {
                    hasAnySuccessorRecipe |= successorRecipe.getSuccessors().size() > 0;
                }

                boolean hasAnyPartitioningAnywhere = flowGraphService.hasAnyPartitioningInGraph(graph, projectKey);

                // If there are successors but no partitioning anywhere in the graph, the user should choose
                logger.infoV("Auto mode hasSuccessor=%s hasPartitioning=%s", hasAnySuccessorRecipe, hasAnyPartitioningAnywhere);
                // Only a graph with downstream recipes and no partitioning anywhere asks the user.
                // Any partitioning in the graph falls back to running just this recipe.
                if (hasAnySuccessorRecipe && !hasAnyPartitioningAnywhere) {
                    logger.infoV(" --> Asking user");
                    RunRecipeFromUIResult ret = new RunRecipeFromUIResult();
                    ret.hasSuccessorsAndCanDoAReverseBuild = true;
                    return ret;
                } else {
                    // else, just run the recipe
                    logger.infoV(" --> Running just this recipe");
                    mode = RunRecipeFromUIMode.RUN_RECIPE_ONLY;
                }
            }
        }

        JobDef jd = new JobDef();
        jd.projectKey = projectKey;
        jd.refreshHiveMetastore = true;
        jd.recipe = recipeName;
        jd.triggeredFrom = JobTriggerType.RECIPE;
        jd.initiationTimestamp = System.currentTimeMillis();
        jd.initiator = authCtx.getIdentifier();

        // A non-recursive forced build with one JobOutput per direct output of the recipe, all in
        // the same project; the caller's flag decides the schema auto-update.
        if(mode == RunRecipeFromUIMode.RUN_RECIPE_ONLY) {
            try(Transaction t = transactionService.beginRead()) {
                jd.type = JobType.NON_RECURSIVE_FORCED_BUILD;
                jd.autoUpdateSchemaBeforeEachRecipeRun = forceAutoUpdateSchemaBeforeEachRecipeRun;

                for (GraphNode successorNode : runnable.getSuccessors()) {
                    FlowComputable successorComputable = (FlowComputable) successorNode;

                    JobOutput jo = new JobOutput();
                    jo.targetDatasetProjectKey = projectKey;
                    // Only the id part of the output's full id is kept, since the project is given
                    // separately.
                    jo.targetDataset = AnyLoc.resolveFull(successorComputable.getFullId()).getId();
                    jo.type = successorComputable.getType();

                    PartitioningScheme scheme = flowGraphService.getComputablePartitioningScheme(successorComputable);
                    // Null when the output is unpartitioned; otherwise the UI selection is
                    // expanded into the partition list for this output's scheme.
                    jo.targetPartition = computeTargetPartition(scheme, buildPartitions);

                    jd.outputs.add(jo);
                }
            }
        } else if(mode == RunRecipeFromUIMode.RUN_REVERSE_BUILD) {
            // A reverse build always turns on the schema auto-update, regardless of
            // forceAutoUpdateSchemaBeforeEachRecipeRun.
            jd.type = JobType.REVERSE_FORCED_BUILD;
            jd.autoUpdateSchemaBeforeEachRecipeRun = true;
            ReverseJobStartingPoint startingPoint = new ReverseJobStartingPoint();
            startingPoint.graphNodeSupertype = JobDef.GraphNodeSupertype.RUNNABLE;
            startingPoint.projectKey = projectKey;
            startingPoint.id = recipeName;
            jd.reverseStartingPoints.add(startingPoint);
        } else {
            // Not reached for the current modes, since RUN_ONLY_IF_NO_SUCCESSORS was either
            // returned early or rewritten above.
            assert(false);
        }
        VariablesContext vc = variablesService.getForProject(jd.projectKey);
        // Project variables in each output's target partition are expanded before the job starts.
        jd.expandInPlaceOutputsTargetPartition(vc);

        logger.info("Executing recipe from UI with job definition: " + JSON.prettyLog(jd));
        // The execution service is fetched from the Spring context at call time rather than
        // injected as a field.
        FlowExecutionService2 flowExecutionService = (FlowExecutionService2) SpringUtils.getBean(FlowExecutionService2.class);
        String jobId = null;

        try(Transaction t = transactionService.beginRead()) {
            jobId = flowExecutionService.startJob(jd, authCtx);
        }

        RunRecipeFromUIResult ret = new RunRecipeFromUIResult();
        ret.started = true;
        ret.jobId = jobId;
        return ret;
    }

    /**
     * Turns per-dimension UI selections into a comma-separated list of partition ids, the
     * cartesian product of the selected values with dimensions joined by '|'. It returns null for
     * a missing or unpartitioned scheme. Dimensions absent from buildPartitions are skipped, so
     * the ids omit them.
     */
    private String computeTargetPartition(PartitioningScheme partitioning, JsonObject buildPartitions) {
        if(partitioning == null || !partitioning.isPartitioned()) return null;

        List<List<String>> dimensionsValues = new ArrayList<>();
        for(String dimName : partitioning.getDimensionNames()) {
            Dimension dim = partitioning.getDimension(dimName);
            if(!buildPartitions.has(dimName)) continue; // TODO: check if this should throw an exception

            List<String> dimensionValues = new ArrayList<>();
            JsonElement dimPartitions = buildPartitions.get(dimName);
            // Yearly time dimensions and non-time dimensions take a plain string. Other time
            // periods take an object that gives either an explicit value list or a start and end.
            if(dim instanceof TimeDimension) {
                if(((TimeDimension) dim).mappedPeriod == TimeDimension.Period.YEAR) {
                    dimensionValues.add(dimPartitions.getAsString());
                } else {
                    if (JsonUtils.getAsBoolean(dimPartitions.getAsJsonObject(), false, "useExplicit")) {
                        String explicitVal = JsonUtils.getOrNullStr(dimPartitions.getAsJsonObject(), "explicit");
                        // The explicit value may list several partitions separated by commas, each
                        // becoming its own value for the product below.
                        if (explicitVal.indexOf(',') >= 0) {
                            for (String ev : explicitVal.split(",")) {
                                dimensionValues.add(ev);
                            }
                        } else {
                            dimensionValues.add(explicitVal);
                        }
                    } else {
                        String start = JsonUtils.getOrNullStr(dimPartitions.getAsJsonObject(), "start");
                        String end = JsonUtils.getOrNullStr(dimPartitions.getAsJsonObject(), "end");
                        // Different start and end values become one "start/end" range value; equal
                        // ends give just start.
                        if (start != null && end != null && !start.equals(end))
                            dimensionValues.add(start + "/" + end);
                        else
                            dimensionValues.add(start);
                    }
                }
            } else {
                dimensionValues.add(dimPartitions.getAsString());
            }
            dimensionsValues.add(dimensionValues);
        }

        List<String> resolvedCompletePartitions  = new ArrayList<>();
        // The seed entry lets the first dimension's values appear without a leading '|', thanks to
        // the length check below.
        resolvedCompletePartitions.add("");
        for(List<String> dimensionValues : dimensionsValues) {
            List<String> newPartitionIds = new ArrayList<>();
            // Each value of the current dimension is appended to every id built so far. For
            // example, a=[x,y] then b=[p,q] gives x|p, y|p, x|q, y|q, returned as
            // "x|p,y|p,x|q,y|q".
            for(String dimensionValue : dimensionValues) {
                for(String resolvedCompletePartition : resolvedCompletePartitions)
                    newPartitionIds.add(resolvedCompletePartition + (resolvedCompletePartition.length() > 0? '|' : "") + dimensionValue);
            }
            resolvedCompletePartitions = newPartitionIds;
        }

        return StringUtils.join(resolvedCompletePartitions, ",");
    }

    /**
     * Shared logger for this service, under the flow execution category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.execution");
}
