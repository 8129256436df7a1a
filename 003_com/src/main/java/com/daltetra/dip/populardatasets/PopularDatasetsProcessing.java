/*
 * Value types passed through a popular-datasets run. DatasetInfo identifies a dataset and records
 * its size and reach. DownstreamRecipesDesc holds recipe counts and trend state. PerfMetrics times
 * the run's phases and PerfMetricsResult reports their durations. RunMetadata and Output bundle a
 * run's results for saving.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.coremodel.SerializedDataset;

import java.util.List;
import java.util.Objects;

public interface PopularDatasetsProcessing {
    class DatasetInfo {
        public final String name;
        public final String projectKey;
        public final long creationTag;

        public final int columns;
        public final int projects;
        public final int dataCollections;

        public DatasetInfo(SerializedDataset sd, int projects, int dataCollections) {
            this.name = sd.name;
            this.projectKey = sd.projectKey;
            // -1 marks a dataset without a creation tag.
            this.creationTag = sd.creationTag != null ? sd.creationTag.getLastModifiedOn() : -1L;
            // A missing schema or column list counts as zero columns.
            this.columns = sd.getSchema() != null && sd.getSchema().columns != null ? sd.getSchema().columns.size() : 0;
            this.projects = projects;
            this.dataCollections = dataCollections;
        }

        /**
         * e.g. project "SALES" and dataset "orders" give "SALES.orders".
         */
        public String getFullName() { return projectKey + "." + name; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DatasetInfo other = (DatasetInfo) o;
            // Only name and projectKey take part, matching hashCode; counts and the creation tag
            // are ignored.
            return other.name.equals(name) && other.projectKey.equals(projectKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, projectKey);
        }
    }

    class DownstreamRecipesDesc {
        public final int numDownstreamRecipes;
        public final boolean isTrending;
        public final float percentNewRecipesCreatedDuringLastWindow;

        public DownstreamRecipesDesc(int numDownstreamRecipes, boolean isTrending, int lastWindowCreationCnt) {
            this.numDownstreamRecipes = numDownstreamRecipes;
            this.isTrending = isTrending;
            // 100f makes this float math, e.g. 3 of 12 recipes gives 25.0. Zero downstream recipes
            // gives NaN or Infinity, not an exception.
            this.percentNewRecipesCreatedDuringLastWindow = 100f * lastWindowCreationCnt / numDownstreamRecipes;
        }
    }

    /**
     * Records the start time at construction. The done methods should run in order: listing, last
     * rebuild, recipe collection, recipe processing, compile. Each phase duration is its mark
     * minus the previous mark, and a skipped mark stays 0.
     */
    class PerfMetrics {
        private final long start;
        private long listDatasets, getLastRebuild, collectRecipes, processRecipes, compileData;

        public PerfMetrics() {
            start = System.currentTimeMillis();
        }

        public void doneListing() { listDatasets = System.currentTimeMillis(); }
        public void doneGetLastRebuild() { getLastRebuild = System.currentTimeMillis(); }
        public void doneCollectRecipe() { collectRecipes = System.currentTimeMillis(); }
        public void doneProcessRecipe() { processRecipes = System.currentTimeMillis(); }
        public void doneCompileData() { compileData = System.currentTimeMillis(); }

        public PerfMetricsResult getResult() {
            // e.g. start 1000, listing done at 1200 and rebuild done at 1500 give listing 200 and
            // getLastRebuild 300.
            return new PerfMetricsResult(listDatasets - start, getLastRebuild - listDatasets, collectRecipes - getLastRebuild, processRecipes - collectRecipes, compileData - processRecipes);
        }
    }

    class PerfMetricsResult {
        public long listing;
        public long getLastRebuild;
        public long collectRecipe;
        public long processRecipe;
        public long compileData;
        public long total;

        public PerfMetricsResult(long listing, long getLastRebuild, long collectRecipe, long processRecipe, long compileData) {
            this.listing = listing;
            this.getLastRebuild = getLastRebuild;
            this.collectRecipe = collectRecipe;
            this.processRecipe = processRecipe;
            this.compileData = compileData;
            // When every mark is set, this sum equals the compile mark minus the start.
            this.total = listing + getLastRebuild + collectRecipe + processRecipe + compileData;
        }
    }

    class RunMetadata {
        public PerfMetricsResult perfMetrics;
        public long timestamp;
        public int numberMostUsedDatasets;

        public RunMetadata(PerfMetricsResult perfMetrics, long timestamp, int numberMostUsedDatasets) {
            this.perfMetrics = perfMetrics;
            this.timestamp = timestamp;
            this.numberMostUsedDatasets = numberMostUsedDatasets;
        }
    }

    /**
     * Fields are package-private so PopularDatasetsCacheService can read them in saveOutput.
     */
    class Output {
        List<MostUsedDatasetInfos> mostUsedDatasetInfos;
        RunMetadata lastRunMetadata;

        public Output(List<MostUsedDatasetInfos> mostUsedDatasetInfos, RunMetadata lastRunMetadata) {
            this.mostUsedDatasetInfos = mostUsedDatasetInfos;
            this.lastRunMetadata = lastRunMetadata;
        }
    }
}
