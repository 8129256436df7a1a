/*
 * Scores candidate datasets in two ways. For popular datasets, four criteria are each turned into
 * a rank percentile: trending flag, share count, shares per month and the share of new recipes in
 * the last window. The four percentiles are combined by L2 norm, and the norms are rescaled to
 * 0..1 across the whole set. For most-shared datasets, shares are projects minus one and the score
 * is log2(1 + shares / max shares).
 */
package com.daltetra.dip.populardatasets;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

public class ScoreComputer {
    private ScoreComputer() {}

    @VisibleForTesting
    public static double[] computeRankPercentile(double[] values) {
        int size = values.length;
        double[] res = new double[size];

        int ptr = 0;
        while (ptr < size) {
            double currentValue = values[ptr];
            int ptr2 = ptr + 1;
            while (ptr2 < size && values[ptr2] == currentValue) {
                ptr2++;
            }

            double rank = (double)ptr2 / size;
            while (ptr < ptr2) {
                res[ptr] = rank;
                ptr++;
            }
        }
        return res;
    }

    private static void fetchRank(PopularDatasetInfos[] datasets, Map<PopularDatasetInfos, InternalScoreState> scores, ToDoubleFunction<PopularDatasetInfos> selector, ObjDoubleConsumer<InternalScoreState> saveResult) {
        // Sorts the shared array in place, so each call reorders it. Results are written back
        // through the map by dataset rather than by position, so the previous order does not
        // matter.
        Arrays.sort(datasets, Comparator.comparingDouble(selector));

        double[] rankedValues = new double[datasets.length];
        for (int i = 0; i < rankedValues.length; i++) {
            rankedValues[i] = selector.applyAsDouble(datasets[i]);
        }

        double[] percentiles = computeRankPercentile(rankedValues);
        for (int i = 0; i < rankedValues.length; i++) {
            saveResult.accept(scores.get(datasets[i]), percentiles[i]);
        }
    }

    @VisibleForTesting
    public static class InternalScoreState {
        double trendingRankPercentile;
        double numSharesPercentile;
        double numSharesPerMonthRankPercentile;
        double lastWindowRankPercentile;

        double aggregatedL2Norm;
    }

    /**
     * Every percentile is in (0, 1], so each norm is in (0, 2]. The norms are then min-max scaled.
     * Example: norms 1.0, 1.5 and 2.0 become 0, 0.5 and 1. When all norms are equal, including a
     * single dataset, every score is 1.
     */
    private static void computeFinalScore(Map<PopularDatasetInfos, InternalScoreState> scores) {
        // Compute the L2 norm of the rank percentiles of each dataset
        double min = +Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (InternalScoreState score : scores.values()) {
            score.aggregatedL2Norm = Math.sqrt(
                    score.trendingRankPercentile * score.trendingRankPercentile +
                    score.numSharesPercentile * score.numSharesPercentile +
                    score.numSharesPerMonthRankPercentile * score.numSharesPerMonthRankPercentile +
                    score.lastWindowRankPercentile * score.lastWindowRankPercentile);

            min = Math.min(score.aggregatedL2Norm, min);
            max = Math.max(score.aggregatedL2Norm, max);
        }

        // then normalize it between 0 and 1
        double range = max - min;
        double finalMin = min;
        scores.forEach((d, score) -> d.score = range == 0 ? 1 : (score.aggregatedL2Norm - finalMin) / range);
    }

    public static void enrichWithScore_NT(List<PopularDatasetInfos> datasetsAsList) {
        // Collectors.toMap throws IllegalStateException if the list holds two equal datasets.
        Map<PopularDatasetInfos, InternalScoreState> scores = datasetsAsList.stream().collect(Collectors.toMap(d -> d, d -> new InternalScoreState()));

        // fetchRank sorts this array copy repeatedly, leaving the caller's list in its original
        // order. For the boolean trending criterion, all non-trending datasets share one rank
        // (their count / size) and trending ones get 1.
        PopularDatasetInfos[] datasets = datasetsAsList.toArray(new PopularDatasetInfos[0]);

        // Step 1: Compute percentile for the different criterion
        fetchRank(datasets, scores, d -> d.isTrending ? 1 : 0, (s, v) -> s.trendingRankPercentile = v);
        fetchRank(datasets, scores, d -> d.numShares, (s, v) -> s.numSharesPercentile = v);
        fetchRank(datasets, scores, d -> d.numSharesPerMonth, (s, v) -> s.numSharesPerMonthRankPercentile = v);
        fetchRank(datasets, scores, d -> d.percentNewRecipesCreatedDuringLastWindow, (s, v) -> s.lastWindowRankPercentile = v);

        // Step 2: combine them to compute a final score
        computeFinalScore(scores);
    }

    public static List<MostSharedDatasetInfos> computeMostSharedDatasetScore_NT(List<PopularDatasetsProcessing.DatasetInfo> rawMostSharedDatasets) {
        // Stream.toList returns an unmodifiable list. The score fields of its elements are filled
        // in place below, and an empty input gives an empty list.
        List<MostSharedDatasetInfos> mostSharedDatasetInfos = rawMostSharedDatasets.stream().map(d -> new MostSharedDatasetInfos(d, d.projects - 1)).toList();

        int maxNumberOfShares = 0;
        for (MostSharedDatasetInfos d: mostSharedDatasetInfos) {
            maxNumberOfShares = Math.max(maxNumberOfShares, d.numShares);
        }

        for(MostSharedDatasetInfos d: mostSharedDatasetInfos) {
            enrichMostSharedDatasetWithScore(d, maxNumberOfShares);
        }
        return mostSharedDatasetInfos;
    }

    private static void enrichMostSharedDatasetWithScore(MostSharedDatasetInfos dataset, int maxNumberOfShares) {
        // log2(1 + shares / maxShares): the most shared dataset gets a score of 1
        dataset.score = Math.log(1 + ((double) dataset.numShares / maxNumberOfShares)) / Math.log(2);
    }
}
