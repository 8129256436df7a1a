/*
 * Profiles a dataset's columns by running batches of computations through one ComputationRunner
 * and storing what comes back on a SniffedVariable per column. sniff counts rows first, then fills
 * cardinality, missing, empty and top values, then entropy, numeric stats, distribution fits and
 * Shapiro tests, then pairwise tests that involve selected columns, and finally time-series traits
 * of selected temporal columns. Each phase builds a fresh ComputationSampler, queues computations
 * in a fixed order, computes once and reads results back by position, so its queueing and reading
 * loops must visit variables identically. Later phases filter on SniffedVariable predicates and
 * read cardinality, totalCount and top5values filled earlier, so the phase order in sniff matters.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest.Chi2IndTestResult;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman.SpearmanResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.Count.CountResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation.GroupResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation.GroupedComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct.CountDistinctResult;
import com.daltetra.dip.eda.compute.computations.univariate.Entropy;
import com.daltetra.dip.eda.compute.computations.univariate.Entropy.EntropyResult;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution.FitDistributionResult;
import com.daltetra.dip.eda.compute.computations.univariate.GuessTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.GuessTimeStep.GuessTimeStepResult;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep.MatchTimeStepResult;
import com.daltetra.dip.eda.compute.computations.univariate.Max;
import com.daltetra.dip.eda.compute.computations.univariate.Max.MaxResult;
import com.daltetra.dip.eda.compute.computations.univariate.Mean;
import com.daltetra.dip.eda.compute.computations.univariate.Mean.MeanResult;
import com.daltetra.dip.eda.compute.computations.univariate.Min;
import com.daltetra.dip.eda.compute.computations.univariate.Min.MinResult;
import com.daltetra.dip.eda.compute.computations.univariate.MinTime;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova.OneWayAnovaResult;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro.ShapiroResult;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev.StdDevResult;
import com.daltetra.dip.eda.compute.distributions.Beta;
import com.daltetra.dip.eda.compute.distributions.Distribution;
import com.daltetra.dip.eda.compute.distributions.Exponential;
import com.daltetra.dip.eda.compute.distributions.Laplace;
import com.daltetra.dip.eda.compute.distributions.Normal;
import com.daltetra.dip.eda.compute.distributions.NormalMixture;
import com.daltetra.dip.eda.compute.distributions.Pareto;
import com.daltetra.dip.eda.compute.distributions.Triangular;
import com.daltetra.dip.eda.compute.distributions.Weibull;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state besides the runner, so every field it computes lives on the
 * SniffedVariable records that sniff returns.
 */
public class VariableSniffer {
    /**
     * Runner behind every sampler.compute call in all phases; each phase sends one batch through
     * it.
     */
    private final ComputationRunner fullSampleRunner;

    public VariableSniffer(ComputationRunner fullSampleRunner) {
        this.fullSampleRunner = fullSampleRunner;
    }

    /**
     * Returns one record per name in variableNames, in that order, or an empty list when the row
     * count is zero so no later phase runs; any exception thrown by a phase propagates and no
     * partial list is returned.
     */
    public List<SniffedVariable> sniff(List<String> variableNames, List<String> selectedVariableNames) throws Exception {
        long totalCount = sniffTotalCount();
        if (totalCount == 0) {
            return Collections.emptyList();
        }

        // Every record starts with the same totalCount, which sniffTimeSeriesStats later uses as
        // the denominator of a column's overall distinct ratio.
        List<SniffedVariable> variables = create(variableNames, selectedVariableNames, totalCount);
        sniffCardinality(variables);
        sniffEntropy(variables);

        sniffNumericalStats(variables);
        sniffFitDistributions(variables);
        sniffShapiro(variables);

        sniffCorrelation(variables);
        sniffTimeSeriesStats(variables);
        return variables;
    }

    /**
     * A name is selected when it also appears in allowedVariableNames, checked with List.contains
     * for each name; allowed names not in variableNames are ignored, and a name repeated in
     * variableNames yields two records.
     */
    private List<SniffedVariable> create(List<String> variableNames,
                                         List<String> allowedVariableNames,
                                         long totalCount) {
        List<SniffedVariable> sniffedVariables = new ArrayList<>(variableNames.size());

        for (String name: variableNames) {
            boolean isSelected = allowedVariableNames.contains(name);
            SniffedVariable sniffedVariable = new SniffedVariable(name, isSelected, totalCount);
            sniffedVariables.add(sniffedVariable);
        }

        return sniffedVariables;
    }

    /**
     * Queues a single Count under random sampling, so the batch holds exactly one result and index
     * 0 is the count.
     */
    private long sniffTotalCount() throws Exception {
        ComputationSampler sampler = new ComputationSampler();
        sampler.withRandomSampling(new Count());
        MultiComputationResult mcr = sampler.compute(fullSampleRunner);
        return mcr.get(0).as(CountResult.class).count;
    }

    /**
     * Queues one five-part MultiComputation per variable; the reading loop relies on the
     * sub-result positions 0 to 4 named in the inline comments, so reordering them requires
     * changing the matching get calls.
     */
    private void sniffCardinality(List<SniffedVariable> sniffedVariables) throws Exception {
        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable sv: sniffedVariables) {
            MultiComputation computation = new MultiComputation(
                    // 0: number of missing values
                    new GroupedComputation(new Count(), new SubsetGrouping(new MissingValueFilter(sv.name))),
                    // 1: number of empty values
                    new GroupedComputation(new Count(), new SubsetGrouping(new AnumFilter(sv.name, Collections.singleton("")))),
                    // 2: cardinality
                    new CountDistinct(sv.name),
                    // 3: top 5 most frequent values
                    new GroupedComputation(new Count(), new AnumGrouping(sv.name, 5, false)),
                    // 4: min time check
                    new MinTime(sv.name)
            );
            // Queued in list order, so batch result i belongs to sniffedVariables.get(i) in the
            // loop below.
            sampler.withRandomSampling(computation);
        }
        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        // Walks the same list in the same order as the queueing loop, keeping index i aligned with
        // the variable whose computation sits at batch position i.
        for (int i = 0; i < sniffedVariables.size(); i++) {
            MultiComputationResult variableResult = computationResults.get(i).asMulti();
            SniffedVariable sniffedVariable = sniffedVariables.get(i);

            // number of empty  values
            sniffedVariable.nbEmpty = variableResult.get(1)
                    .as(GroupedComputationResult.class)
                    .results.get(0)
                    .as(CountResult.class)
                    .count;
            // cardinality
            sniffedVariable.cardinality = variableResult.get(2)
                    .as(CountDistinctResult.class).count;

            // top5
            for (GroupResult topValueResult: variableResult.get(3)
                    .as(GroupedComputationResult.class).getGroupedResults()) {
                // Each top-value group comes from an AnumGrouping, so its filter is cast to
                // AnumFilter and its first value is taken as the group's value; a filter of
                // another type would throw ClassCastException here.
                String topValue = ((AnumFilter)topValueResult.filter).values.stream().findFirst().get();
                // The group's Count result gives how many rows hold that value.
                long topValueCount = topValueResult.result.as(CountResult.class).count;
                // Entries are put in the order getGroupedResults returns them;
                // sniffTimeSeriesStats later takes the first key of this map as a series value.
                sniffedVariable.top5values.put(topValue, topValueCount);
            }

            // mark as numerical iff the missing values count is fully available
            if (variableResult.get(0).isFullyAvailable()) {
                // When the missing-value count is not fully available the variable is not marked
                // numerical and nbMissing keeps its initial value.
                sniffedVariable.markAsNumerical();
                // The missing-value count sits in the single subset group of the grouped result,
                // hence results.get(0).
                sniffedVariable.nbMissing = variableResult.get(0)
                        .as(GroupedComputationResult.class)
                        .results.get(0)
                        .as(CountResult.class)
                        .count;
            }

            // mark as temporal iff min time check is fully available
            if (variableResult.get(4).isFullyAvailable()) {
                // A fully available MinTime result marks the column temporal; sniffTimeSeriesStats
                // may clear this flag again if time-step guessing or matching fails.
                sniffedVariable.markAsTemporal();
            }
        }
    }

    /**
     * Computes entropy only for columns flagged likely categorical after sniffCardinality; a
     * result that is not fully available is logged and entropy keeps its previous value.
     */
    private void sniffEntropy(List<SniffedVariable> sniffedVariables) throws Exception {
        // The filtered list is built once and used for both queueing and reading, so batch index i
        // maps to likelyCategoricalVariables.get(i).
        List<SniffedVariable> likelyCategoricalVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyCategorical)
                .collect(Collectors.toList());

        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable sv: likelyCategoricalVariables) {
            sampler.withRandomSampling(new Entropy(sv.name));
        }
        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        for (int i = 0; i < likelyCategoricalVariables.size(); i++) {
            SniffedVariable variable = likelyCategoricalVariables.get(i);
            ComputationResult result = computationResults.get(i);

            if (result.isFullyAvailable()) {
                variable.entropy = result.as(EntropyResult.class).value;
            } else {
                logger.error("Could not compute the entropy for column " + variable.name);
            }
        }
    }

    /**
     * Queues mean, standard deviation, min and max for each likely numerical column and assigns
     * each from its own position 0 to 3, so one failed statistic leaves only that field unset.
     */
    private void sniffNumericalStats(List<SniffedVariable> sniffedVariables) throws Exception {
        List<SniffedVariable> likelyNumericalVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyNumerical)
                .collect(Collectors.toList());

        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable sv: likelyNumericalVariables) {
            // Sub-result order here (Mean, StdDev, Min, Max) is what the get(0) to get(3) reads
            // below depend on.
            MultiComputation multiComputation = new MultiComputation(
                    new Mean(sv.name, null),
                    new StdDev(sv.name),
                    new Min(sv.name),
                    new Max(sv.name)
            );

            sampler.withRandomSampling(multiComputation);
        }

        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        for (int i = 0; i < likelyNumericalVariables.size(); i++) {
            SniffedVariable variable = likelyNumericalVariables.get(i);
            MultiComputationResult statsResults = computationResults.get(i).asMulti();

            ComputationResult statsResult = statsResults.get(0);
            if (statsResult.isFullyAvailable()) {
                variable.mean = statsResult.as(MeanResult.class).value;
            }

            statsResult = statsResults.get(1);
            if (statsResult.isFullyAvailable()) {
                variable.stdDev = statsResult.as(StdDevResult.class).value;
            }

            statsResult = statsResults.get(2);
            if (statsResult.isFullyAvailable()) {
                variable.min = statsResult.as(MinResult.class).value;
            }

            statsResult = statsResults.get(3);
            if (statsResult.isFullyAvailable()) {
                variable.max = statsResult.as(MaxResult.class).value;
            }
        }
    }

    /**
     * Fits every candidate distribution to each likely numerical column, storing only fits that
     * are fully available, keyed by the candidate instance.
     */
    private void sniffFitDistributions(List<SniffedVariable> sniffedVariables) throws Exception {
        List<SniffedVariable> likelyNumericalVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyNumerical)
                .collect(Collectors.toList());

        // Candidate list is shared by all variables, and its index j must match fit result j in
        // the reading loop.
        List<Distribution> candidateDistributions = new ArrayList<>();
        candidateDistributions.add(new Normal());
        candidateDistributions.add(new Exponential());
        candidateDistributions.add(new Beta());
        candidateDistributions.add(new Laplace());
        candidateDistributions.add(new Pareto());
        // These additional distributions are only fitted if the only likely numerical variable is selected
        if (likelyNumericalVariables.size() == 1 && likelyNumericalVariables.get(0).isSelected()) {
            candidateDistributions.add(new NormalMixture(2));
            candidateDistributions.add(new Triangular());
            candidateDistributions.add(new Weibull());
        }

        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable sv: likelyNumericalVariables) {
            List<Computation> singleFitComputations =
                    candidateDistributions.stream()
                            .map(distribution -> new FitDistribution(sv.name, distribution, true))
                            .collect(Collectors.toList());

            // One MultiComputation per variable, with one FitDistribution per candidate in the
            // order of candidateDistributions.
            sampler.withRandomSampling(new MultiComputation(singleFitComputations));
        }

        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        for (int i = 0; i < likelyNumericalVariables.size(); i++) {
            SniffedVariable variable = likelyNumericalVariables.get(i);
            MultiComputationResult fitResults = computationResults.get(i).asMulti();

            // Iterates the fit results rather than the candidates, relying on both lists having
            // the same length and order.
            for (int j = 0; j < fitResults.size(); j++) {
                ComputationResult result = fitResults.get(j);
                if (result.isFullyAvailable()) {
                    FitDistributionResult fitResult = result.as(FitDistributionResult.class);
                    // The key is the unfitted candidate instance, and the same instance keys the
                    // maps of every variable.
                    Distribution originalDistribution = candidateDistributions.get(j);
                    variable.fitDistributionResults.put(originalDistribution, fitResult);
                }
            }
        }
    }

    /**
     * Runs one Shapiro test per likely numerical column; a result that is not fully available is
     * logged and setShapiroResult is not called.
     */
    private void sniffShapiro(List<SniffedVariable> sniffedVariables) throws Exception {
        List<SniffedVariable> likelyNumericalVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyNumerical)
                .collect(Collectors.toList());

        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable sv: likelyNumericalVariables) {
            sampler.withRandomSampling(new Shapiro(sv.name));
        }

        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        for (int i = 0; i < likelyNumericalVariables.size(); i++) {
            SniffedVariable variable = likelyNumericalVariables.get(i);
            ComputationResult result = computationResults.get(i);
            if (result.isFullyAvailable()) {
                ShapiroResult shapiroResult = result.as(ShapiroResult.class);
                variable.setShapiroResult(shapiroResult);
            } else {
                logger.error("Could not perform a Shapiro-Wilk test for column " + variable.name);
            }
        }
    }



    /**
     * Pairs each selected column with every other column, selected or not, and queues up to three
     * tests per pair: Spearman, chi-squared independence and one-way ANOVA. Results are stored on
     * the other column keyed by the selected column's name, so a pair of two selected columns is
     * tested twice, once from each side.
     */
    private void sniffCorrelation(List<SniffedVariable> sniffedVariables) throws Exception {
        List<SniffedVariable> selectedSniffedVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isSelected)
                .collect(Collectors.toList());

        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable selected: selectedSniffedVariables) {
            for (SniffedVariable other: sniffedVariables) {
                // Skips a pair whose two records compare equal, so a column is not tested against
                // itself.
                if (Objects.equals(selected, other)) continue;
                // Spearman needs the selected column to be numerical; the other may be numerical
                // or an indicator.
                if (selected.isLikelyNumerical() && (other.isLikelyNumerical() || other.isLikelyIndicator())) {
                    Spearman spearmanTest = new Spearman(selected.name, other.name);
                    sampler.withRandomSampling(spearmanTest);
                }
                // Both columns are grouped into their most frequent values with AnumGrouping, here
                // with 30 values each rather than the 5 used for the top-values pass.
                if (selected.isLikelyCategorical() && other.isLikelyCategorical()) {
                    Chi2IndTest chi2Test = new Chi2IndTest(
                            new AnumGrouping(selected.name, 30, false),
                            new AnumGrouping(other.name, 30, false)
                    );
                    sampler.withRandomSampling(chi2Test);
                }
                // The if/else-if queues at most one ANOVA per pair, measuring the numerical column
                // across groups of the categorical column's 10 most frequent values, even when
                // both columns satisfy both predicates.
                if (selected.isLikelyCategorical() && other.isLikelyNumerical()) {
                    OneWayAnova anova = new OneWayAnova(other.name,
                            new AnumGrouping(selected.name, 10, false));
                    sampler.withRandomSampling(anova);
                } else if (selected.isLikelyNumerical() && other.isLikelyCategorical()) {
                    OneWayAnova anova = new OneWayAnova(selected.name,
                            new AnumGrouping(other.name, 10, false));
                    sampler.withRandomSampling(anova);
                }
            }
        }

        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);

        // One counter runs across both nested loops and advances only where a test was queued, so
        // every condition below must mirror the queueing conditions exactly.
        int i = 0;
        for (SniffedVariable selected: selectedSniffedVariables) {
            for (SniffedVariable other: sniffedVariables) {
                if (Objects.equals(selected, other)) continue;
                // Example: selected A only numerical, B only numerical, C only categorical;
                // queueing put Spearman(A,B) at 0 and ANOVA(A by C) at 1, so B consumes index 0
                // here and C consumes index 1 in the ANOVA branch.
                if (selected.isLikelyNumerical() && (other.isLikelyNumerical() || other.isLikelyIndicator())) {
                    ComputationResult result = computationResults.get(i++);
                    if (result.isFullyAvailable()) {
                        // Stored on other, keyed by the selected column's name, so each column
                        // collects the tests run against the selected columns.
                        other.spearmanTests.put(selected.name, result.as(SpearmanResult.class));
                    } else {
                        logger.error("Could not perform a Spearman test between variables " + selected.name +
                                " and " + other.name);
                    }
                }
                if (selected.isLikelyCategorical() && other.isLikelyCategorical()) {
                    ComputationResult result = computationResults.get(i++);
                    if (result.isFullyAvailable()) {
                        other.chi2tests.put(selected.name, result.as(Chi2IndTestResult.class));
                    } else {
                        logger.error("Could not perform a Chi2 test between variables " + selected.name + " and " + other.name);
                    }
                }
                // A plain OR is enough here because the queueing if/else-if added exactly one
                // ANOVA whenever either side holds, so exactly one index is consumed.
                if ((selected.isLikelyNumerical() && other.isLikelyCategorical()) ||
                        (selected.isLikelyCategorical() && other.isLikelyNumerical())) {
                    ComputationResult result = computationResults.get(i++);
                    if (result.isFullyAvailable()) {
                        other.oneWayAnovaTests.put(selected.name, result.as(OneWayAnovaResult.class));
                    } else {
                        logger.error("Could not perform a one way ANOVA between variables " + selected.name + " and " + other.name);
                    }
                }
            }
        }
    }

    /**
     * Runs three batches for selected temporal columns: choosing a series identifier among
     * selected series-id candidates, guessing the time step per series, and matching the time step
     * on one series; each batch uses top-N time sampling on the temporal column.
     */
    private void sniffTimeSeriesStats(List<SniffedVariable> sniffedVariables) throws Exception {
        List<SniffedVariable> temporalCandidates = sniffedVariables.stream()
                .filter(SniffedVariable::isSelected)
                .filter(SniffedVariable::holdsTemporalValues)
                .collect(Collectors.toList());

        List<SniffedVariable> seriesIdCandidates = sniffedVariables.stream()
                .filter(SniffedVariable::isSelected)
                .filter(SniffedVariable::isSeriesIdCandidate)
                .collect(Collectors.toList());

        // For each temporal and identifier pair, groups rows by the identifier's 5 most frequent
        // values and counts rows and distinct time values in each group.
        ComputationSampler sampler = new ComputationSampler();
        for (SniffedVariable temporal: temporalCandidates) {
            for (SniffedVariable seriesId: seriesIdCandidates) {
                if (Objects.equals(temporal, seriesId)) continue;
                sampler.withTopNTimeSampling(new GroupedComputation(
                        new MultiComputation(new Count(), new CountDistinct(temporal.name)),
                        new AnumGrouping(seriesId.name, 5, false)
                ), temporal.name);
            }
        }

        MultiComputationResult computationResults = sampler.compute(fullSampleRunner);
        int i = 0;
        for (SniffedVariable temporal: temporalCandidates) {
            SniffedVariable bestSeriesId = null;
            // Baseline is the column's overall distinct ratio; an identifier must do at least as
            // well, e.g. cardinality 900 over 1000 rows gives 0.9.
            double bestDistinctRatio = temporal.cardinality / (double)temporal.totalCount;
            for (SniffedVariable seriesId: seriesIdCandidates) {
                // Same skip and same loop order as the queueing loop, so i stays aligned with the
                // queued pair.
                if (Objects.equals(temporal, seriesId)) continue;
                ComputationResult sniffingResult = computationResults.get(i++);
                if (!sniffingResult.isFullyAvailable()) {
                    logger.error(String.format("Could not compute count for time column %s grouped by %s",
                            temporal.name, seriesId.name));
                    continue;
                }
                GroupedComputationResult groupResult = sniffingResult.asGrouped();
                // If the mean ratio of distinct time values to lines per group is at least 0.95 (and the best so far),
                // and if the mean series length is at least 30, we consider this combination
                // as an adequate time series identifier
                double meanDistinctRatio = 0.0, meanSeriesLength = 0.0;
                // meanSeriesLength accumulates distinct time values per group, not row counts,
                // while meanDistinctRatio accumulates distinct values over rows per group.
                for (int j = 0; j < groupResult.groups.size(); j++) {
                    MultiComputationResult mcr = groupResult.results.get(j).asMulti();
                    long groupCount = mcr.get(0).as(CountResult.class).count;
                    long groupDistinctCount = mcr.get(1).as(CountDistinctResult.class).count;
                    meanSeriesLength += groupDistinctCount;
                    meanDistinctRatio += groupDistinctCount / (double)groupCount;
                }
                // With no groups both means become NaN, and every comparison below is false, so
                // that identifier is not chosen.
                meanDistinctRatio /= groupResult.groups.size();
                meanSeriesLength /= groupResult.groups.size();
                // Example: against a 0.9 baseline, groups averaging 0.97 distinct ratio and 40
                // distinct times qualify and raise the bar to 0.97; because the test is >=, a
                // later candidate with an equal ratio replaces an earlier one.
                if (meanDistinctRatio >= bestDistinctRatio
                        && meanDistinctRatio >= 0.95
                        && meanSeriesLength >= 30) {
                    bestDistinctRatio = meanDistinctRatio;
                    bestSeriesId = seriesId;
                }
            }
            // At most one identifier is added per temporal column in this pass, and none when no
            // candidate passes all three thresholds.
            if (bestSeriesId != null) {
                temporal.addSeriesIdentifier(bestSeriesId);
            }
        }

        // Second batch: one GuessTimeStep per temporal candidate, given the names of the chosen
        // identifiers, which may be empty.
        sampler = new ComputationSampler();
        for (SniffedVariable temporal: temporalCandidates) {
            sampler.withTopNTimeSampling(new GuessTimeStep(
                    temporal.name, temporal.getSeriesIdentifierNames()), temporal.name
            );
        }
        computationResults = sampler.compute(fullSampleRunner);
        // A failure unmarks the column but leaves it in temporalCandidates, so the third batch
        // still queues it and indices stay aligned.
        for (i = 0; i < temporalCandidates.size(); i++) {
            SniffedVariable temporal = temporalCandidates.get(i);
            ComputationResult result = computationResults.get(i);
            if (result.isFullyAvailable()) {
                temporal.guessTimeStepResult = result.as(GuessTimeStepResult.class);
            } else {
                logger.error(String.format("Error when guessing the time step for %s with identifier %s",
                        temporal.name, String.join(",", temporal.getSeriesIdentifierNames())));
                temporal.unMarkAsTemporal();
            }
        }

        // Third batch: for each temporal candidate, restricts rows to a single series and checks
        // the time step on that subset.
        sampler = new ComputationSampler();
        for (SniffedVariable temporal: temporalCandidates) {
            // Starts from AllFilter and ANDs one equality filter per identifier on the first key
            // of its top5values, so with no identifier the filter keeps all rows; an identifier
            // with empty top5values makes next() throw NoSuchElementException.
            Filter longFormatFilter = temporal.getSeriesIdentifiers().stream().<Filter>map(
                            it -> AnumFilter.single(
                                    it.name,
                                    it.top5values.keySet().iterator().next()
                            ))
                    .reduce(new AllFilter(), Filter::and);
            sampler.withTopNTimeSampling(new GroupedComputation(
                    new MatchTimeStep(temporal.name),
                    new SubsetGrouping(longFormatFilter)), temporal.name);
        }
        computationResults = sampler.compute(fullSampleRunner);
        // Exactly one computation was queued per temporal candidate, so the batch size equals
        // temporalCandidates.size() and index i maps to the same candidate.
        for (i = 0; i < computationResults.size(); i++) {
            SniffedVariable temporal = temporalCandidates.get(i);
            ComputationResult result = computationResults.get(i);
            if (result.isFullyAvailable()) {
                // SubsetGrouping yields a single group, so the MatchTimeStep result is read from
                // results.get(0).
                temporal.matchTimeStepResult = result
                        .asGrouped().results.get(0)
                        .as(MatchTimeStepResult.class);
            } else {
                logger.error(String.format("Error when matching the time step for %s with identifier %s",
                        temporal.name, String.join(",", temporal.getSeriesIdentifierNames())));
                temporal.unMarkAsTemporal();
            }
        }
    }

    /**
     * Receives the errors for computations that are skipped rather than thrown, so one failing
     * column does not abort the whole sniff.
     */
    private static final Logger logger = Logger.getLogger("dku.eda.worksheets.suggester");
}
