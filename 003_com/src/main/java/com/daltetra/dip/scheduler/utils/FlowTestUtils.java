/*
 * Validates, applies and reverts dataset swaps on recipe inputs, and validates and runs dataset
 * comparisons, for a scenario flow-test step. Swaps are checked first, then grouped by each
 * project recipe whose "main" inputs contain the swap source, and each one is renamed in its own
 * write transaction. Each applied swap is inverted into a map that restoreInitialState later
 * replays to undo the swaps. Comparisons are checked for names, virtualizability, partition
 * compatibility and column settings before they run. Each swap, comparison and restoration writes
 * a timed report event through registerEvent; the only state kept between calls is the logger.
 */
package com.daltetra.dip.scheduler.utils;

import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.DatasetComparisonService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.scheduler.model.FlowItemsToCompare;
import com.daltetra.dip.scheduler.model.FlowItemsToSwap;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class FlowTestUtils {

    /**
     * Holds only static methods, so instances are never needed.
     */
    private FlowTestUtils() {
    }

    /**
     * Throws IllegalArgumentException at the first swap whose source or target is blank, cannot be
     * fetched, or conflicts with the project's pipeline-merging settings. An empty list passes
     * silently.
     */
    public static void validateSwapParams(List<FlowItemsToSwap> swaps, String contextProjectKey) throws IOException {

        for (FlowItemsToSwap swap : swaps) {
            validateSwappedDataset(contextProjectKey, swap.sourceSmartName, "swap source");
            validateSwappedDataset(contextProjectKey, swap.targetSmartName, "swap target");
        }

        // Runs only after every dataset has been validated, and duplicates are only logged, so a
        // list with repeated names is still accepted.
        validateSwapDuplicates(swaps);
    }

    // Returns the initial state datasets for every swapped recipe
    public static Map<SerializedRecipe, List<FlowItemsToSwap>> swapInputDatasets(DSSAuthCtx authCtx, List<FlowItemsToSwap> swaps, StepRun stepRun, String contextProjectKey) throws CodedException, IOException, DKUSecurityException {
        // A swap whose source feeds no recipe's "main" inputs is dropped here without error, and a
        // swap whose source feeds several recipes appears under each of them.
        Map<SerializedRecipe, List<FlowItemsToSwap>> swapsByRecipe = getSwapsByRecipe(swaps, contextProjectKey);

        // Warns only when swaps were requested but none matched; an empty swap list returns an
        // empty map with no warning.
        if (swapsByRecipe.isEmpty() && !swaps.isEmpty()) {
            logger.warnV("The requested swaps are not used by any recipe in project %s", contextProjectKey);
        }

        Map<SerializedRecipe, List<FlowItemsToSwap>> swappedDatasets = new HashMap<>();

        for (Map.Entry<SerializedRecipe, List<FlowItemsToSwap>> entry: swapsByRecipe.entrySet()) {
            SerializedRecipe recipe = entry.getKey();
            for (FlowItemsToSwap dsSwap : entry.getValue()) {
                logger.infoV("Replacing dataset %s with dataset %s as input for recipe %s", dsSwap.sourceSmartName, dsSwap.targetSmartName, recipe.getId());

                // Taken before the rename so the report event's duration covers the swap itself.
                long swapStartTime = DateTime.now().getMillis();
                try {
                    swapRecipeInputs(authCtx, contextProjectKey, recipe, dsSwap.sourceSmartName, dsSwap.targetSmartName);
                    // Recorded only after the rename has committed, so the map holds exactly the
                    // swaps applied so far, including those for earlier recipes in this loop.
                    swappedDatasets.computeIfAbsent(recipe, k -> Lists.newArrayList()).add(dsSwap.invert());
                    registerSwapRecipeInputItemsEvent(recipe.getId(), dsSwap, contextProjectKey, stepRun, ReportItem.Outcome.SUCCESS, swapStartTime, null);
                } catch (Exception e) {
                    logger.warnV(e, "Error while replacing inputs in step %s, reverting to initial state", stepRun.getStep().getName());
                    registerSwapRecipeInputItemsEvent(recipe.getId(), dsSwap, contextProjectKey, stepRun, ReportItem.Outcome.FAILED, swapStartTime, new WarningsContext.SerializedThrowable(e));

                    // Undoes every swap applied before this one; the failing swap is not in the
                    // map because it was never added. If the restore itself throws, that exception
                    // propagates in place of e.
                    restoreInitialState(authCtx, stepRun, swappedDatasets);

                    // Rethrowing the caught Exception compiles against the declared checked
                    // exceptions because Java's precise rethrow tracks what the try body can
                    // throw.
                    throw e;
                }
            }
        }

        return swappedDatasets;
    }
    
    /**
     * Rejects a blank or null smart name before any lookup. Dataset and project are read in a read
     * transaction that is reused if one is already open, and any failure there is rewrapped as
     * IllegalArgumentException naming the role, such as "swap source".
     */
    private static void validateSwappedDataset(String contextProjectKey, String smartName, String role) {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetAccessService datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
        ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);

        if (StringUtils.isEmpty(smartName)) {
            throw new IllegalArgumentException("One of your swap mappings has an unselected item. Please review your step configuration.");
        }

        SerializedDataset serializedDataset;
        SerializedProject sp;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            serializedDataset = datasetAccessService.getMandatory(AnyLoc.resolveSmart(contextProjectKey, smartName)).serialize();
            sp  = projectsDAO.getMandatoryUnsafe(contextProjectKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Error while fetching %s dataset %s or project %s"
                    .formatted(role, smartName, contextProjectKey), e);
        }

        // A virtualizable SQL dataset fails when SQL pipelines are merged, while any virtualizable
        // dataset fails when Spark pipelines are merged. A virtualizable non-SQL dataset with only
        // SQL merging enabled therefore passes.
        if (serializedDataset.flowOptions.virtualizable) {
            if (ConnectionUtils.isSQLConnectionType(serializedDataset.type) && sp.settings.flowBuildSettings.mergeSqlPipelines) {
                throw new IllegalArgumentException(String.format("Dataset %s is a virtualizable SQL dataset and SQL pipelines are enabled in the flow. You can either disable the SQL pipelines in your flow or make this dataset not virtualizable.", smartName));
            }
            if (sp.settings.flowBuildSettings.mergeSparkPipelines) {
                throw new IllegalArgumentException(String.format("Dataset %s is a virtualizable dataset and Spark pipelines are enabled in the flow. You can either disable the Spark pipelines in your flow or make this dataset not virtualizable.", smartName));
            }
        }
    }

    /**
     * Sources and targets share one list, so a name counts as duplicate whenever it appears twice
     * in any role. For swaps A→B and B→C the list is [A, B, B, C] and B is reported.
     */
    private static void validateSwapDuplicates(List<FlowItemsToSwap> swaps) {
        List<String> swapDatasetNames = swaps.stream().map(d -> d.sourceSmartName).collect(Collectors.toList());
        swapDatasetNames.addAll(swaps.stream().map(d -> d.targetSmartName).collect(Collectors.toList()));
        Set<String> seen = new HashSet<>();
        // Set.add returns false on the second and later sightings, and collecting to a set reports
        // a name seen three times only once.
        Set<String> duplicates = swapDatasetNames.stream().filter(val-> !seen.add(val)).collect(Collectors.toSet());
        if (!duplicates.isEmpty()) {
            logger.warnV("There are duplicates in the swap list: %s", String.join(", ", duplicates));
        }
    }

    /**
     * Each call opens and commits its own write transaction as the logged-in user, so swaps
     * applied earlier stay committed when a later one fails; reverting them is left to
     * restoreInitialState. If the renaming throws, the commit is skipped.
     */
    private static void swapRecipeInputs(AuthCtx authCtx, String contextProjectKey, SerializedRecipe recipe, String sourceDatasetSmartName, String targetDatasetSmartName) throws IOException, CodedException, DKUSecurityException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetRenameService datasetRenameService = SpringUtils.getBean(DatasetRenameService.class);

        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Both smart names are resolved against the given project key, so either may point to
            // a dataset in another project.
            datasetRenameService.performRenamingForRecipe(DatasetLocUtils.resolveSmart(contextProjectKey, sourceDatasetSmartName),
                    DatasetLocUtils.resolveSmart(contextProjectKey, targetDatasetSmartName),
                    authCtx,
                    new TaggableObjectsDeletionService.ImpactedRecipe(contextProjectKey, recipe.name, recipe.getType()),
                    false);
            rwt.commitV("Replaced dataset %s with dataset: %s", sourceDatasetSmartName, targetDatasetSmartName);
        }
    }

    /**
     * The restoration report item carries no target details, only outcome, timing and any error.
     */
    private static void registerInitialStateRestorationEvent(StepRun stepRun, ReportItem.Outcome outcome, long restorationStartTime, WarningsContext.@Nullable SerializedThrowable thrown) {
        ReportTargetItem.InitialFlowTestStateItem reportTargetItem = new ReportTargetItem.InitialFlowTestStateItem();
        registerEvent(new ReportItem.RestoredFlowTestInitialState(reportTargetItem), stepRun, outcome, restorationStartTime, thrown);
    }

    /**
     * Lists every recipe of the project in a fresh read transaction, then matches swaps against
     * each recipe in memory after that transaction has closed.
     */
    private static Map<SerializedRecipe, List<FlowItemsToSwap>> getSwapsByRecipe(List<FlowItemsToSwap> swaps, String contextProjectKey) throws IOException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);

        List<SerializedRecipe> recipes;
        try (Transaction t = transactionService.beginRead()) {
            recipes = recipesDAO.listUnsafe(contextProjectKey);
        }
        Map<SerializedRecipe, List<FlowItemsToSwap>> swapsByRecipe = new HashMap<>();
        for (SerializedRecipe recipe: recipes) {
            // Only inputs in the "main" role are considered, expressed as smart names relative to
            // the context project so they compare directly with the configured source names.
            List<String> recipeDatasetInputsIds = recipe.getInputsForRole("main").stream().map(recipeInput -> recipeInput.getLoc(contextProjectKey).getSmartName(contextProjectKey)).collect(Collectors.toList());
            List<FlowItemsToSwap> recipeSwaps = swaps.stream().filter(dsSwap -> recipeDatasetInputsIds.contains(dsSwap.sourceSmartName)).collect(Collectors.toList());
            if (!recipeSwaps.isEmpty()) {
                swapsByRecipe.put(recipe, recipeSwaps);
            }
        }
        return swapsByRecipe;
    }

    /**
     * Project keys equal to the context project are stored as null, so the report item keeps a
     * project key only for cross-project datasets.
     */
    private static void registerSwapRecipeInputItemsEvent(String recipeId, FlowItemsToSwap flowItemsToSwap, String contextProjectKey, StepRun stepRun, ReportItem.Outcome outcome, long swapStartTime, WarningsContext.@Nullable SerializedThrowable thrown) {
        DatasetLocUtils.DatasetLoc sourceLoc = DatasetLocUtils.resolveSmart(contextProjectKey, flowItemsToSwap.sourceSmartName);
        DatasetLocUtils.DatasetLoc targetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, flowItemsToSwap.targetSmartName);

        ReportTargetItem.SwappableRecipeInputsItem reportTargetItem = new ReportTargetItem.SwappableRecipeInputsItem(
                recipeId,
                sourceLoc.getId(),
                (contextProjectKey.equals(sourceLoc.getProjectKey()) ? null : sourceLoc.getProjectKey()),
                targetLoc.getId(),
                (contextProjectKey.equals(targetLoc.getProjectKey())) ? null : targetLoc.getProjectKey()
        );

        registerEvent(new ReportItem.SwappedRecipeInputs(reportTargetItem), stepRun, outcome, swapStartTime, thrown);
    }


    // Compare datasets

    public static void assertValidCompareParams(AuthCtx authCtx, List<FlowItemsToCompare> compares, String contextProjectKey) {
        // An empty comparison list is rejected here, unlike an empty swap list, which passes
        // validation.
        Preconditions.checkArgument(!compares.isEmpty(), "No comparisons specified");

        // For each comparison the checks run in order: names and virtualizability, then
        // partitions, then column settings. The first failure throws and skips the remaining
        // comparisons.
        compares.forEach(comparison -> {
            validateComparison(contextProjectKey, comparison.resultSmartName, "comparison result");
            validateComparison(contextProjectKey, comparison.expectedSmartName, "comparison expected");
            validatePartitionsCompatibility(authCtx, contextProjectKey, comparison.resultSmartName, comparison.expectedSmartName, comparison.partitionsSpec);

            // Only a null column list is rejected; an empty non-null list passes this check.
            if (!comparison.compareAllColumns && comparison.equalityColumns == null) {
                throw new IllegalArgumentException(String.format("Cannot run Flow Test step'. In the comparison of dataset '%s' with dataset '%s' the 'Compare All Columns' flag is disabled, but no equality columns were specified", comparison.resultSmartName, comparison.expectedSmartName));
            }
        });
    }

    /**
     * Comparisons run one after another. A mismatch is not an exception: it records a FAILED event
     * and the loop continues. An exception records a FAILED event and propagates, stopping the
     * remaining comparisons. This method performs no restoration itself.
     */
    public static void compareDatasets(DSSAuthCtx authCtx, List<FlowItemsToCompare> compares, String contextProjectKey, ReportItem.StepDone stepReportItem, StepRun stepRun) throws Exception {
        for (FlowItemsToCompare dsComparison : compares) {
            long comparisonStartTime = DateTime.now().getMillis();

            try {
                boolean builtDatasetEqualsReference = performComparison(authCtx, contextProjectKey, dsComparison, stepReportItem);
                ReportItem.Outcome comparisonOutcome = builtDatasetEqualsReference ? ReportItem.Outcome.SUCCESS : ReportItem.Outcome.FAILED;
                registerComparisonEvent(dsComparison, contextProjectKey, stepRun, comparisonOutcome, comparisonStartTime, null);
            } catch (Exception e) {
                logger.warnV(e, "Error while comparing datasets, reverting to initial state");
                registerComparisonEvent(dsComparison, contextProjectKey, stepRun, ReportItem.Outcome.FAILED, comparisonStartTime, new WarningsContext.SerializedThrowable(e));
                throw e;
            }
        }
    }

    /**
     * Unlike swap validation, only IOException from the lookup is rewrapped; other failures
     * propagate unchanged. Virtualizable datasets are rejected here whatever the pipeline settings
     * are.
     */
    private static void validateComparison(String contextProjectKey, String smartName, String role) {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetAccessService datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);

        if (StringUtils.isEmpty(smartName)) {
            throw new IllegalArgumentException("One of your comparison mappings has an unselected item. Please review your step configuration.");
        }

        SerializedDataset serializedDataset;
        try (Transaction t = transactionService.beginRead()) {
            serializedDataset = datasetAccessService.getMandatory(AnyLoc.resolveSmart(contextProjectKey, smartName)).serialize();
        } catch (IOException e) {
            throw ErrorContext.iae(String.format("Error while fetching %s dataset %s", role, smartName), e);
        }

        if (serializedDataset.flowOptions.virtualizable) {
            throw new IllegalArgumentException(String.format("Dataset %s is a virtualizable dataset. Virtualizable datasets cannot be compared.", smartName));
        }
    }

    /**
     * Both datasets must be partitioned or both must be unpartitioned. For unpartitioned pairs the
     * partitions spec is ignored. For partitioned pairs the spec must be non-blank and each listed
     * ID must exist in both datasets.
     */
    private static void validatePartitionsCompatibility(AuthCtx authCtx, String contextProjectKey, String smartName1, String smartName2, String partitionsSpec) {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetAccessService datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);

        Dataset dataset1, dataset2;
        try (Transaction t = transactionService.beginRead()) {
            dataset1 = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(contextProjectKey, smartName1));
            dataset2 = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(contextProjectKey, smartName2));
        } catch (Exception e) {
            throw new RuntimeException("Error while fetching datasets for partition comparison", e);
        }

        if (dataset1.getPartitioningSchema().isPartitioned() && !dataset2.getPartitioningSchema().isPartitioned()) {
            throw ErrorContext.iaef("Dataset %s is partitioned, but dataset %s is not", smartName1, smartName2);
        }
        if (!dataset1.getPartitioningSchema().isPartitioned() && dataset2.getPartitioningSchema().isPartitioned()) {
            throw ErrorContext.iaef("Dataset %s is not partitioned, but dataset %s is", smartName1, smartName2);
        }
        // Past this point both datasets are known to be partitioned, since the mixed cases have
        // already thrown.
        if (!dataset1.getPartitioningSchema().isPartitioned()) return;

        if (StringUtils.isEmpty(partitionsSpec)) {
            throw ErrorContext.iaef("No partitions were specified in the comparison between partitioned datasets %s and %s", smartName1, smartName2);
        }

        Set<String> partitionIds1;
        try {
            // Partitions are listed outside any transaction, and each failure is wrapped with the
            // name of the dataset concerned.
            partitionIds1 = new HashSet<>(listPartitions(authCtx, dataset1));
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error while fetching partitions of dataset %s", smartName1), e);
        }

        Set<String> partitionIds2;
        try {
            partitionIds2 = new HashSet<>(listPartitions(authCtx, dataset2));
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error while fetching partitions of dataset %s", smartName2), e);
        }

        // Commons-lang split treats adjacent commas as one and does not trim, so "a,,b" gives [a,
        // b] while "a, b" gives "a" and " b". With dataset partitions {a} and spec "a,b", the
        // error lists missing {b}.
        List<String> partitionsSpecIds = Arrays.asList(StringUtils.split(partitionsSpec, ","));
        if (!partitionIds1.containsAll(partitionsSpecIds)) {
            Set<String> missingPartitions = new HashSet<>(partitionsSpecIds);
            missingPartitions.removeAll(partitionIds1);
            throw ErrorContext.iaef("Partitions of dataset '%s' does not contain the selected partitions '%s'", smartName1, missingPartitions);
        }

        if (!partitionIds2.containsAll(partitionsSpecIds)) {
            Set<String> missingPartitions = new HashSet<>(partitionsSpecIds);
            missingPartitions.removeAll(partitionIds2);
            throw ErrorContext.iaef("Partitions of dataset '%s' does not contain the selected partitions '%s'", smartName2, missingPartitions);
        }
    }

    /**
     * The dataset handler is closed by try-with-resources even when listing fails. The sorted
     * order does not matter to the callers here, which load the IDs into a HashSet.
     */
    private static List<String> listPartitions(AuthCtx authCtx, Dataset dataset) throws Exception {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            List<String> partitionIds = PartitioningUtils.toIds(dh.listPartitions());
            return PartitioningUtils.sortIdsList(partitionIds, false);
        }
    }

    /**
     * Resolves the smart name into an ID and owning project key, so the spec can target a dataset
     * outside the context project.
     */
    private static FlowComputableSpecification getFlowComputableSpecification(String contextProjectKey, String smartName, String partitionsSpec) {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, smartName);
        return new FlowComputableSpecification()
                .withItemId(datasetLoc.getId())
                .withType(FlowComputable.FCType.DATASET)
                .withProjectKey(datasetLoc.getProjectKey())
                .withPartitionSpec(partitionsSpec);
    }

    /**
     * Both specs receive the same partitions spec from the comparison before the equality check.
     * Fresh specs are then built again for the comparison service call.
     */
    private static boolean performComparison(DSSAuthCtx authCtx, String contextProjectKey, FlowItemsToCompare flowItemsToCompare, ReportItem.StepDone stepReportItem) throws Exception {
        DatasetComparisonService datasetComparisonService = SpringUtils.getBean(DatasetComparisonService.class);

        FlowComputableSpecification resultSpec = getFlowComputableSpecification(contextProjectKey, flowItemsToCompare.resultSmartName, flowItemsToCompare.partitionsSpec);
        FlowComputableSpecification expectedSpec = getFlowComputableSpecification(contextProjectKey, flowItemsToCompare.expectedSmartName, flowItemsToCompare.partitionsSpec);

        if (!Objects.equals(resultSpec.partitionsSpec, expectedSpec.partitionsSpec)) {
            throw new IllegalArgumentException(String.format("The comparison of datasets must be done on the same partitions. Result dataset partitions : %s ; Expected dataset partitions : %s", resultSpec.partitionsSpec, expectedSpec.partitionsSpec));
        }

        // Passing null columns when compareAllColumns is set leaves the column choice to the
        // service; otherwise only the configured equality columns are compared.
        boolean builtDatasetEqualsReference = datasetComparisonService.datasetsAreEqual(authCtx, contextProjectKey,
                getFlowComputableSpecification(contextProjectKey, flowItemsToCompare.resultSmartName, flowItemsToCompare.partitionsSpec),
                getFlowComputableSpecification(contextProjectKey, flowItemsToCompare.expectedSmartName, flowItemsToCompare.partitionsSpec),
                flowItemsToCompare.compareAllColumns ? null : flowItemsToCompare.equalityColumns,
                flowItemsToCompare.contentComparison
        );

        if (builtDatasetEqualsReference) {
            return true;
        }

        // For example, comparing "out" with "out_ref" on columns [id] gives "Dataset out does not
        // match its reference out_ref on columns [id]".
        String comparisonErrorMessage = String.format("Dataset %s does not match its reference %s", flowItemsToCompare.resultSmartName, flowItemsToCompare.expectedSmartName);
        if (!flowItemsToCompare.compareAllColumns && flowItemsToCompare.equalityColumns != null) {
            comparisonErrorMessage += String.format(" on columns %s", flowItemsToCompare.equalityColumns);
        }

        logger.warn(comparisonErrorMessage);
        // This marks the whole step report item FAILED, so one mismatch fails the step even though
        // the later comparisons still run.
        stepReportItem.withOutcome(ReportItem.Outcome.FAILED);

        return false;
    }

    /**
     * Follows the same null-project-key rule as swap events and records every comparison setting,
     * so the report shows how the comparison was configured.
     */
    private static void registerComparisonEvent(FlowItemsToCompare flowItemsToCompare, String contextProjectKey, StepRun stepRun, ReportItem.Outcome outcome, long comparisonStartTime, WarningsContext.@Nullable SerializedThrowable thrown) {
        DatasetLocUtils.DatasetLoc resultLoc = DatasetLocUtils.resolveSmart(contextProjectKey, flowItemsToCompare.resultSmartName);
        DatasetLocUtils.DatasetLoc expectedLoc = DatasetLocUtils.resolveSmart(contextProjectKey, flowItemsToCompare.expectedSmartName);

        ReportTargetItem.ComparableDatasetsItem reportTargetItem = new ReportTargetItem.ComparableDatasetsItem(
                resultLoc.getId(),
                (contextProjectKey.equals(resultLoc.getProjectKey()) ? null : resultLoc.getProjectKey()),
                expectedLoc.getId(),
                (contextProjectKey.equals(expectedLoc.getProjectKey()) ? null : expectedLoc.getProjectKey()),
                flowItemsToCompare.partitionsSpec,
                flowItemsToCompare.contentComparison,
                flowItemsToCompare.compareAllColumns,
                flowItemsToCompare.equalityColumns
        );

        registerEvent(new ReportItem.ComparedDatasets(reportTargetItem), stepRun, outcome,
                comparisonStartTime, thrown);
    }


    /**
     * An empty map logs and returns without any report event. Otherwise each stored swap is
     * applied again, resolving names against the recipe's own project key. The first failure
     * records a FAILED event and rethrows, leaving later swaps in place; the SUCCESS event is
     * written only after every swap succeeds.
     */
    public static void restoreInitialState(DSSAuthCtx authCtx, StepRun stepRun, Map<SerializedRecipe, List<FlowItemsToSwap>> toSwapBack) throws CodedException, IOException, DKUSecurityException {
        if (toSwapBack.isEmpty()) {
            logger.info("No swaps have been performed, no need to restore the initial state.");
            return;
        }
        for (Map.Entry<SerializedRecipe, List<FlowItemsToSwap>> entry: toSwapBack.entrySet()) {
            SerializedRecipe recipe = entry.getKey();
            List<FlowItemsToSwap> recipeSwaps = entry.getValue();
            for (FlowItemsToSwap dsSwap : recipeSwaps) {
                logger.infoV("Restoring dataset %s with dataset %s as input for recipe %s", dsSwap.sourceSmartName, dsSwap.targetSmartName, recipe.getId());
                try {
                    swapRecipeInputs(authCtx, recipe.projectKey, recipe, dsSwap.sourceSmartName, dsSwap.targetSmartName);
                } catch (Exception e) {
                    logger.warnV(e, "Error while restoring initial state in step %s", stepRun.getStep().getName());
                    // The start time is taken at the moment of failure, so the event's start and
                    // end nearly coincide instead of covering the whole restoration.
                    registerInitialStateRestorationEvent(stepRun, ReportItem.Outcome.FAILED, DateTime.now().getMillis(), new WarningsContext.SerializedThrowable(e));
                    throw e;
                }
            }
        }

        registerInitialStateRestorationEvent(stepRun, ReportItem.Outcome.SUCCESS, DateTime.now().getMillis(), null);
    }

    /**
     * Fills start, end (now), outcome and error on the item, then files it against the scenario's
     * location with the scenario run and step run. The cast back to T is unchecked.
     */
    private static <T extends ReportItem> void registerEvent(T reportItem, StepRun stepRun, ReportItem.Outcome outcome, long startTime, WarningsContext.@Nullable SerializedThrowable thrown) {
        final ReadWriteJobsInternalDB readWriteJobsInternalDB = SpringUtils.getBean(ReadWriteJobsInternalDB.class);
        reportItem = (T) reportItem
                .withStart(startTime)
                .withEnd(DateTime.now().getMillis())
                .withOutcome(outcome)
                .withThrown(thrown);

        // The event's location is the scenario, not the dataset or recipe; those details are
        // carried only in the report item's target.
        readWriteJobsInternalDB.tryRegisterFlowObjectEvent(new AnyLoc(stepRun.getScenarioRun().getScenario().getProjectKey(), stepRun.getScenarioRun().getScenario().id), null, null, stepRun.getScenarioRun(), stepRun, reportItem);
    }

    /**
     * Declared last, yet class initialization sets it before any static method of this class can
     * run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.flowTestUtils");
}
