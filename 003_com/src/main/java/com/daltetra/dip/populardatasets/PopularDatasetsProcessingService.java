package com.daltetra.dip.populardatasets;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.populardatasets.PopularDatasetsConfig.ProcessingOptions;
import com.daltetra.dip.populardatasets.PopularDatasetsProcessing.DatasetInfo;
import com.daltetra.dip.populardatasets.PopularDatasetsProcessing.DownstreamRecipesDesc;
import com.daltetra.dip.populardatasets.PopularDatasetsProcessing.Output;
import com.daltetra.dip.populardatasets.PopularDatasetsProcessing.PerfMetrics;
import com.daltetra.dip.populardatasets.PopularDatasetsProcessing.RunMetadata;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ObjectBuild;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PopularDatasetsProcessingService {

    @Autowired private DataCollectionsService dataCollectionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ReadOnlyJobsInternalDB jobsDBService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private TransactionService transactionService;

    /**
     * 86,400,000 ms. It is declared long so that products with day counts do not overflow int.
     */
    private static final long ONE_DAY_IN_MS = 24L * 3600L * 1000L;

    /**
     * Merges most-shared and popular dataset results, keeping one entry per dataset with the
     * higher score, and returns them sorted by descending score.
     */
    public Output compute_NT(ProcessingOptions config) throws IOException, InterruptedException {
        logger.info("Starting to compute most used datasets");
        PerfMetrics perfMetrics = new PerfMetrics();
        final DateTime now = DateTime.now();

        FutureProgress.pushState("Computing most used dataset candidates");
        // incrementState is called four times below, so the progress never reaches this target.
        FutureProgress.getState().setTarget(5L); // dummy target estimate, initialized to 5 computation steps

        // First listing shares of all target datasets (including those with only one share)
        final Map<DatasetInfo, List<SerializedProject>> rawCandidateList;
        // listCandidates asserts an attached transaction, while every _NT helper below asserts
        // none. This read transaction must therefore be closed before those helpers run.
        try (Transaction t = transactionService.beginRead()) {
            rawCandidateList = listCandidates();
        }
        // list candidate for popular datasets, which can be on weird cases than just "# shares > X" (therefore of filtering candidates here)
        // (i.e dataset from data collections, even if it has only one share)
        final Map<DatasetInfo, List<SerializedProject>> rawPopularDatasetCandidateList = filterCandidates(rawCandidateList, config.minimumShares, config.onlyFromDataCollections);
        // The most-shared list always uses a threshold of 2 projects, whatever the config says.
        final Map<DatasetInfo, List<SerializedProject>> rawMostSharedDatasets = filterCandidates(rawCandidateList, 2, false); // list all shared dataset (with at least 2 projects)
        perfMetrics.doneListing();

        logger.info(String.format("Most used datasets computation: done listing (%s candidates found)", rawCandidateList.size()));

        // compute the 'most shared datasets' score
        List<MostSharedDatasetInfos> mostSharedDatasetInfos = ScoreComputer.computeMostSharedDatasetScore_NT(new ArrayList<>(rawMostSharedDatasets.keySet()));
        List<MostUsedDatasetInfos> mostUsedDatasets = new ArrayList<>();
        // When popular datasets are disabled, only most-shared scores are returned, sorted highest
        // first, and no jobs DB or flow graph lookups happen.
        if(!config.computePopularDatasets) {
            // then skip all the jobDB lookup that follows for popular dataset computation
            mostUsedDatasets.addAll(mostSharedDatasetInfos);
            logger.info("Skipping computation of popular datasets as feature is disabled");
            return new Output(
                mostUsedDatasets.stream().sorted(Comparator.comparingDouble(v -> -v.score)).toList(),
                new RunMetadata(perfMetrics.getResult(), System.currentTimeMillis(), mostUsedDatasets.size())
            );
        }
        
        FutureProgress.incrementState(1);

        // Check last rebuild date to apply first filtering on datasets
        // if config.maxDaysSinceLastRebuild option is set to a negative number, consider all datasets regardless of their last build date
        long lastRebuildCutoff = now.minusDays(config.maxDaysSinceLastRebuild).getMillis();
        Map<DatasetInfo, Long> candidatesLastBuildTime =  getLastBuildTime_NT(rawPopularDatasetCandidateList.keySet(),
                (config.maxDaysSinceLastRebuild >= 0)?
                        lastBuildTime -> (lastBuildTime > 0 && lastBuildTime >= lastRebuildCutoff) :
                        x -> true );
        FutureProgress.incrementState(1);
        // Removing from the key set removes the entries themselves, so later steps only see
        // candidates that passed the rebuild filter. This works because both maps share the same
        // DatasetInfo keys.
        rawPopularDatasetCandidateList.keySet().retainAll(candidatesLastBuildTime.keySet());
        perfMetrics.doneGetLastRebuild();
        logger.info(String.format("Popular datasets computation: done get last rebuild timestamp (%s candidates remaining)", rawPopularDatasetCandidateList.size()));

        FutureProgress.incrementState(1);
        // apply further processing only to the selected candidates
        Map<DatasetInfo, List<SerializedRecipe>> downstreamRecipes = collectDownstreamRecipes_NT(rawPopularDatasetCandidateList);
        perfMetrics.doneCollectRecipe();
        logger.info(String.format("Popular datasets computation: done collecting downstream recipes (%s candidates remaining)", downstreamRecipes.size()));

        FutureProgress.incrementState(1);
        Map<DatasetInfo, DownstreamRecipesDesc> downstreamRecipesDesc = computeDownstreamRecipeInfo_NT(downstreamRecipes, new TrendingDetector(
            now.getMillis(),
            config.windowSize * ONE_DAY_IN_MS,
            config.recentTrendTolerance,
            config.trendPseudoLinearQuadraticThreshold,
            config.trendPseudoLinearSlopeThreshold,
            config.trendMaxWindowCount
        ));
        perfMetrics.doneProcessRecipe();
        logger.info(String.format("Popular datasets computation: done processing downstream recipes (%s candidates remaining)", downstreamRecipesDesc.size()));

        // Final formatting & sort
        List<PopularDatasetInfos> popularDatasets = downstreamRecipesDesc.entrySet().stream()
                .filter(e -> !config.onlyTrendingDatasets || e.getValue().isTrending) // can include only trending datasets if we want only those
                .map(e -> {
                    DatasetInfo dataset = e.getKey();
                    DownstreamRecipesDesc dr = e.getValue();
                    // compute the average number of shares per 30 days since the dataset creation
                    int numShares = rawPopularDatasetCandidateList.get(dataset).size();
                    // Shares per started 30-day period since creation, floored at one period. For
                    // example, 4 shares and a creationTag 90 days ago give ceil(90 / 30.0) = 3, so
                    // 4 / 3 ≈ 1.33. A dataset 10 days old gives ceil(0.33) = 1, and a creationTag
                    // of 0 also divides by 1. Math.toIntExact throws if the day count exceeds the
                    // int range.
                    return new PopularDatasetInfos(dataset, numShares, candidatesLastBuildTime.get(dataset), dr, (float) (numShares / Math.max(1.0, Math.ceil(dataset.creationTag == 0 ? 0 : (Math.toIntExact((now.getMillis() - dataset.creationTag)/ ONE_DAY_IN_MS)) / 30.0))));
                        }
                )
                .collect(Collectors.toList());

        ScoreComputer.enrichWithScore_NT(popularDatasets);
        // sort, higher score first
        popularDatasets = popularDatasets.stream().sorted(Comparator.comparingDouble(v -> -v.score)).collect(Collectors.toList());
        
        perfMetrics.doneCompileData();
        logger.info(String.format("Popular datasets computation: all done (%s results)", popularDatasets.size()));

        // now compute the set difference between most shared & popular dataset
        // If a same dataset has been found by both algorithm, we keep the highest score on both sides
        // Converting popularDatasets & mostSharedDatasets to set to improve the filtering process below
        Set<PopularDatasetInfos> popularDatasetsSet = new HashSet<>(popularDatasets);
        // Collectors.toMap throws IllegalStateException if two entries share the same dataset key.
        Map<DatasetInfo, MostSharedDatasetInfos> mostSharedDatasetsMap = mostSharedDatasetInfos.stream().collect(Collectors.toMap(e -> e.dataset, Function.identity()));
        List<PopularDatasetInfos> popularDatasetInfos = popularDatasetsSet.stream().toList();
        for (PopularDatasetInfos popularDataset : popularDatasetInfos ) {
            if (mostSharedDatasetsMap.containsKey(popularDataset.dataset)) {
                MostSharedDatasetInfos mostSharedDataset = mostSharedDatasetsMap.get(popularDataset.dataset);
                // On a tie the popular entry wins, because only a strictly higher most-shared
                // score discards it.
                if (mostSharedDataset.score > popularDataset.score) {
                    // keep the most shared dataset, and discard the popular dataset in favor of it
                    popularDatasetsSet.remove(popularDataset);
                } else {
                    // keep the popular dataset, and discard the most shared dataset in favor of it
                    mostSharedDatasetsMap.remove(popularDataset.dataset);
                }
            }
        }
        mostUsedDatasets.addAll(mostSharedDatasetsMap.values());
        mostUsedDatasets.addAll(popularDatasetsSet);

        return new Output(
            mostUsedDatasets.stream().sorted(Comparator.comparing(v -> -v.score)).toList(),
            new RunMetadata(perfMetrics.getResult(), System.currentTimeMillis(), mostUsedDatasets.size())
        );
    }

    private Map<DatasetInfo, List<SerializedProject>> listCandidates() throws IOException {
        TransactionContext.assertAttachedTransaction();

        Map<DatasetInfo, List<SerializedProject>> candidates = new HashMap<>();
        // first count the number of datasets inside data collections
        Map<AnyLoc, Integer> allDataCollectionDatasets = new HashMap<>();
        for (DataCollection collection : dataCollectionsService.listUnsafe()) {
            for (AbstractDataCollectionItem item : collection.items) {
                if (item instanceof DataCollectionDataset) {
                    AnyLoc key = ((DataCollectionDataset) item).reference;
                    // Counts occurrences across all collections, so the same dataset listed twice
                    // is counted twice.
                    allDataCollectionDatasets.merge(key, 1, Integer::sum); // add one to the number of occurrence of this dataset having been met
                }
            }
        }
        // then list all candidates & their targets
        for (SerializedProject serializedProject : projectsService.listAllUnsafe()) {
            for (ExposedObject exposedObject : serializedProject.exposedObjects.objects) {
                SerializedDataset sd = datasetsDAO.getOrNull(serializedProject.projectKey, exposedObject.localName);
                if (sd != null && exposedObject.type == ITaggingService.TaggableType.DATASET && !exposedObject.rules.isEmpty()) {
                    List<SerializedProject> shareTargets = new ArrayList<>();
                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        SerializedProject target = projectsService.getOrNullUnsafe(rule.targetProject);
                        // Missing target projects and app instances are not counted as shares. A
                        // dataset whose every target is skipped is still listed, with projects = 1
                        // and an empty target list.
                        if (target == null || target.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                            continue;
                        }
                        shareTargets.add(target);
                    }
                    AnyLoc datasetLoc = new AnyLoc(sd.projectKey, sd.name);
                    candidates.put(
                        new DatasetInfo(sd, shareTargets.size() + 1, allDataCollectionDatasets.getOrDefault(datasetLoc, 0)), // +1 as object sharer project should also be taken into account in the number of project sharing the dataset
                        shareTargets
                    );
                }
            }
        }

        return candidates;
    }

    private Map<DatasetInfo, List<SerializedProject>> filterCandidates(Map<DatasetInfo, List<SerializedProject>> candidates, int minimumShares, boolean onlyFromDataCollections) {
        return candidates.entrySet().stream()
                .filter(entry -> {
                    DatasetInfo datasetInfo = entry.getKey();
                    // A candidate must meet the share threshold and, when onlyFromDataCollections
                    // is set, appear in at least one data collection.
                    return (!onlyFromDataCollections || datasetInfo.dataCollections > 0) && datasetInfo.projects >= minimumShares;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<DatasetInfo, Long> getLastBuildTime_NT(Collection<DatasetInfo> candidates, LongPredicate filter) {
        TransactionContext.assertNoAttachedTransaction();

        // only keeping datasets that have been built recently enough
        Map<DatasetInfo, Long> result = new HashMap<>();
        for (DatasetInfo candidate : candidates) {
            long buildEndTime = 0;
            // An SQL failure is logged and treated like a dataset that was never built (time 0).
            // The filter then decides whether it is kept.
            try {
                ObjectBuild lastBuild = jobsDBService.getLatestSuccessfulBuildForObject(
                        candidate.projectKey, candidate.name);
                if (lastBuild != null) {
                    buildEndTime = lastBuild.buildEndTime;
                }
            } catch (SQLException e) {
                logger.warn("Unable to fetch last build time for dataset " + candidate.projectKey + "." + candidate.name, e);
            }
            if (filter.test(buildEndTime)) {
                result.put(candidate, buildEndTime);
            }
        }
        return result;
    }

    /**
     * Candidates with no downstream recipe in any target project are absent from the result, so
     * they drop out of all later steps.
     */
    private Map<DatasetInfo, List<SerializedRecipe>> collectDownstreamRecipes_NT(Map<DatasetInfo, List<SerializedProject>> candidates) throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        // map containing the list of downstream recipes for each dataset
        Map<DatasetInfo, List<SerializedRecipe>> downstreamRecipes = new HashMap<>();

        // convert candidates from "dataset -> projects" to "project -> datasets" to improve performance
        Map<SerializedProject, List<DatasetInfo>> targetProjects = new HashMap<>();
        for (Map.Entry<DatasetInfo, List<SerializedProject>> candidate : candidates.entrySet()) {
            for (SerializedProject serializedProject : candidate.getValue()) {
                targetProjects.computeIfAbsent(serializedProject, k -> new ArrayList<>()).add(candidate.getKey());
            }
        }
        // collect downstream recipes by loading a flow graph for every target project
        for (Map.Entry<SerializedProject, List<DatasetInfo>> spToCandidatesEntry : targetProjects.entrySet()) {
            // Each target project gets its own short read transaction instead of one transaction
            // spanning all graph loads.
            try (Transaction t = transactionService.beginRead()) {
                ProjectFlowGraph graph = flowGraphService.getProjectGraphUnsafe(spToCandidatesEntry.getKey().projectKey);
                for (DatasetInfo candidate : spToCandidatesEntry.getValue()) {
                    // The shared dataset is looked up under its own project key inside the target
                    // project's graph. A dataset shared into several projects accumulates
                    // downstream recipes from all of them.
                    FlowDataset fd = graph.getDataset(candidate.projectKey, candidate.name);
                    if (fd != null) {
                        for (GraphNode node : fd.getSuccessors()) {
                            if (node instanceof FlowRecipe) {
                                downstreamRecipes.computeIfAbsent(candidate, k -> new ArrayList<>()).add(((FlowRecipe) node)
                                        .getModel());
                            }
                        }
                    }
                }
            }
        }

        return downstreamRecipes;
    }

    private Map<DatasetInfo, DownstreamRecipesDesc> computeDownstreamRecipeInfo_NT(Map<DatasetInfo, List<SerializedRecipe>> downstreamRecipes, TrendingDetector trendingDetector) {
        TransactionContext.assertNoAttachedTransaction();

        // cache to improve performance in case where a recipe may be used multiple times (which isn't impossible)
        Map<SerializedRecipe, Long> lastBuildCache = new HashMap<>();

        Map<DatasetInfo, DownstreamRecipesDesc> result = new HashMap<>();
        for (var entry : downstreamRecipes.entrySet()) {
            int numDownstreamRecipes = 0;
            boolean hasEverBeenUsedForABuild = false;
            int newDownstreamRecipeLastWindowCount = 0;
            trendingDetector.reset();

            for(SerializedRecipe downstreamRecipe : entry.getValue()) {
                // -1 stands for both "never built" and "lookup failed". The cache relies on
                // SerializedRecipe equality to avoid refetching a recipe seen for an earlier
                // dataset.
                long lastBuildTime = lastBuildCache.computeIfAbsent(downstreamRecipe, recipe -> {
                    try {
                        ObjectBuild lastBuild = navigatorService.getRecipeLastSuccessfulBuild(recipe);
                        return lastBuild == null ? -1 : lastBuild.buildEndTime;
                    } catch (SQLException e) {
                        logger.warn("Unable to fetch last build time for recipe " + recipe.getFullId(), e);
                        return -1L;
                    }
                });
                numDownstreamRecipes++;
                hasEverBeenUsedForABuild |= (lastBuildTime != -1);
                if (downstreamRecipe.creationTag != null) {
                    // A window id of 0 is counted as the most recent window. The detector is
                    // shared, so it only gives per-dataset results because reset() runs before
                    // each dataset's recipes are added.
                    int windowId = trendingDetector.addCreationDate(downstreamRecipe.creationTag.getLastModifiedOn());
                    newDownstreamRecipeLastWindowCount += (windowId == 0 ? 1 : 0);
                }
            }

            // Both conditions are independent. The recipe that was ever built need not be one of
            // those created in the most recent window. Datasets dropped here never reach the
            // popular list, even when they have many shares.
            if (!hasEverBeenUsedForABuild || newDownstreamRecipeLastWindowCount <= 0) {
                // taking only datasets that are "actively used"
                // ie. has at least one downstream recipe created in the current analysis window
                // & one of those recipes have been built (ie. they are ever used)
                continue;
            }

            result.put(entry.getKey(), new DownstreamRecipesDesc(
                    numDownstreamRecipes,
                    trendingDetector.isTrending(),
                    newDownstreamRecipeLastWindowCount
            ));
        }

        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.popularDatasets");
}
