/*
 * Popular-dataset entry tagged "popular". It adds downstream-recipe counts, trending state, last
 * build time and share rates to the base dataset and share count. The main constructor takes
 * counts and trend data from a DownstreamRecipesDesc. The second constructor is for tests: it
 * takes only the trend inputs and zeroes the rest.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

class PopularDatasetInfos extends MostUsedDatasetInfos {
    public int numDownstreamRecipes;
    public boolean isTrending;

    public long lastBuild;

    public float averageDownstreamRecipesPerProject;
    public float numSharesPerMonth;

    public float percentNewRecipesCreatedDuringLastWindow;

    private PopularDatasetInfos() {
        // For deserialization
    }

    public PopularDatasetInfos(PopularDatasetsProcessing.DatasetInfo dataset, int numShares, long lastBuild, PopularDatasetsProcessing.DownstreamRecipesDesc desc, float numSharesPerMonth) {
        super(dataset, numShares);
        this.numDownstreamRecipes = desc.numDownstreamRecipes;
        this.lastBuild = lastBuild;
        this.isTrending = desc.isTrending;
        // Float division, e.g. 10 recipes over 4 shares gives 2.5. With zero shares there is no
        // exception; the result is Infinity, or NaN when there are no recipes either.
        this.averageDownstreamRecipesPerProject = ((float) this.numDownstreamRecipes) / numShares;
        this.numSharesPerMonth = numSharesPerMonth;
        this.percentNewRecipesCreatedDuringLastWindow = desc.percentNewRecipesCreatedDuringLastWindow;
    }

    @VisibleForTesting
    public PopularDatasetInfos(boolean isTrending, int numberShares, float numberSharesPerMonth, float percentNewRecipesCreatedDuringLastWindow) {
        // Uses a placeholder dataset with zero projects and data collections. Downstream counts,
        // average and lastBuild are set to zero.
        super(new PopularDatasetsProcessing.DatasetInfo(new SerializedDataset("type"), 0, 0), numberShares);
        this.numDownstreamRecipes = 0;
        this.averageDownstreamRecipesPerProject = 0;
        this.lastBuild = 0;
        this.isTrending = isTrending;
        this.numSharesPerMonth = numberSharesPerMonth;
        this.percentNewRecipesCreatedDuringLastWindow = percentNewRecipesCreatedDuringLastWindow;
    }
}
