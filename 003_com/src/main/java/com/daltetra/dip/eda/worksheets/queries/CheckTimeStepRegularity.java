/*
 * Checks whether a time column advances at a regular step within each time series. A MatchTimeStep
 * computation is grouped per series inside a subset limited to the configured series identifier
 * values. The result carries the deduplicated warnings and at most one error: the first failure of
 * the computation, overwritten by a no-data error when identifiers are configured but no series is
 * left after subsetting.
 */
package com.daltetra.dip.eda.worksheets.queries;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.worksheets.cards.TimeSeriesCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CheckTimeStepRegularity extends InteractiveQuery {
    public static final String TYPE = "check_time_step_regularity";

    public String column;
    public List<TimeSeriesCard.TimeSeriesIdentifier> seriesIdentifiers = Collections.emptyList();

    @Override
    public CheckTimeStepRegularityResult run(Schema schema, ComputationRunner runner) throws Exception {
        // The outer grouping restricts rows to the identifier values, the inner grouping splits
        // what remains into one group per series, and the time step is matched within each group.
        Computation computation = new GroupedComputation(
                new GroupedComputation(new MatchTimeStep(column), TimeSeriesCard.getSeriesIdGrouping(seriesIdentifiers)),
                TimeSeriesCard.getSeriesIdValuesSubset(seriesIdentifiers)
        );

        ComputationResult result = runner.compute(computation);

        CheckTimeStepRegularityResult queryResult = new CheckTimeStepRegularityResult();
        if (result.isAtLeastPartiallyFailed()) {
            // Only the first failure is reported, however many groups failed.
            queryResult.error_code = result.getFirstFailedResult().code;
            queryResult.error_message = result.getFirstFailedResult().message;
        }

        // Remove duplicate warnings
        queryResult.warnings = new ArrayList<>(new HashSet<>(result.collectWarnings()));
        
        // Returns an error when no series is left after subsetting
        GroupedComputation.GroupedComputationResult subsetResult = result.asGrouped();
        // Takes the first subset group's result as the per-series grouping, whose entries are the
        // series that were found.
        GroupedComputation.GroupedComputationResult bySeries = subsetResult.results.get(0).asGrouped();
        // With no identifiers configured this check is skipped; when it fires, it overwrites any
        // error copied from a failed result above.
        if (!seriesIdentifiers.isEmpty() && bySeries.results.isEmpty()) {
            queryResult.error_code = EdaErrorCodes.ERR_EDA_COMPUTE_NO_DATA;
            queryResult.error_message = "The intersect of the series identifiers is empty. Consider updating the series identifier configuration to allow more values.";
        }

        return queryResult;
    }

    public static class CheckTimeStepRegularityResult extends InteractiveQueryResult {
        List<String> warnings;
        @Nullable EdaErrorCodes error_code;
        @Nullable String error_message;
    }
}
