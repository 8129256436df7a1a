/*
 * Suggests a set of time series analysis cards when the variables form exactly one numerical
 * series over one temporal variable. The series may also be keyed by categorical series-identifier
 * variables. The public suggestCards checks that shape step by step and returns an empty list at
 * the first failed check, and the private overload builds the cards. Every card gets the same
 * series identifiers and resampler settings. Each card is named after its test plus a shared
 * description of the series.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.timeseries.PACF;
import com.daltetra.dip.eda.compute.resampling.ResamplerSettings;
import com.daltetra.dip.eda.worksheets.cards.ACFPlotCard;
import com.daltetra.dip.eda.worksheets.cards.DurbinWatsonCard;
import com.daltetra.dip.eda.worksheets.cards.MannKendallTestCard;
import com.daltetra.dip.eda.worksheets.cards.TimeSeriesCard;
import com.daltetra.dip.eda.worksheets.cards.UnitRootTestADFCard;
import com.daltetra.dip.eda.worksheets.cards.UnitRootTestKPSSCard;
import com.daltetra.dip.eda.worksheets.cards.UnitRootTestZACard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TimeSeriesAnalysisSuggester implements Suggester {

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // A series needs at least a time variable and a value variable.
        if (sniffedVariables.size() < 2)
            return Collections.emptyList();
        List<SniffedVariable> sniffedTemporalVariables = sniffedVariables.stream()
                .filter(SniffedVariable::holdsTemporalValues)
                .collect(Collectors.toList());
        // With no temporal variable, or more than one, there is no single time axis, so nothing is
        // suggested.
        if (sniffedTemporalVariables.size() != 1)
            return Collections.emptyList();

        SniffedVariable sniffedTemporalVariable = sniffedTemporalVariables.get(0);
        // Identifiers are the likely categorical variables that the temporal variable's
        // hasSeriesIdentifier accepts.
        List<SniffedVariable> sniffedSeriesIdentifierVariables = sniffedVariables.stream()
                .filter(SniffedVariable::isLikelyCategorical)
                .filter(sniffedTemporalVariable::hasSeriesIdentifier)
                .collect(Collectors.toList());
        // Exactly two variables must remain once identifiers are removed. For example, time, value
        // and two identifiers gives 4 - 2 = 2 and passes, while time plus two value columns gives
        // 3 - 0 = 3 and fails.
        if (sniffedVariables.size() - sniffedSeriesIdentifierVariables.size() != 2)
            return Collections.emptyList();

        // The leftover non-time, non-identifier variable must hold numerical values, or the size
        // check below rejects it.
        List<SniffedVariable> sniffedSeriesVariables = sniffedVariables.stream()
                .filter(it -> !it.equals(sniffedTemporalVariable))
                .filter(it -> !sniffedSeriesIdentifierVariables.contains(it))
                .filter(SniffedVariable::holdsNumericalValues)
                .collect(Collectors.toList());
        if (sniffedSeriesVariables.size() != 1)
            return Collections.emptyList();

        return suggestCards(sniffedSeriesVariables.get(0), sniffedTemporalVariable, sniffedSeriesIdentifierVariables);
    }

    private List<SuggestCards.SuggestedCard> suggestCards(
            SniffedVariable sniffedSeriesVariable,
            SniffedVariable sniffedTimeVariable,
            List<SniffedVariable> sniffedSeriesIdVariables
    ) {
        Variable seriesVariable = Suggester.toContinuousVariable(sniffedSeriesVariable);
        // The time column is passed to every card as a categorical Variable, not a continuous one.
        Variable timeVariable = Suggester.toCategoricalVariable(sniffedTimeVariable);
        List<TimeSeriesCard.TimeSeriesIdentifier> seriesIdentifiers = sniffedSeriesIdVariables.stream()
                .map(Suggester::toCategoricalVariable)
                .map(TimeSeriesCard.TimeSeriesIdentifier::new)
                .collect(Collectors.toList());
        // This is null when the time variable already matches a single step, as decided in
        // buildResamplerSettings.
        ResamplerSettings resamplerSettings = buildResamplerSettings(sniffedTimeVariable);

        String seriesDefinition;
        // For series sales, time date and identifier store, the text is "on sales through date
        // (using store)". Without identifiers it is "on sales through date".
        if (seriesIdentifiers.size() > 0) {
            String seriesIdDefinition = seriesIdentifiers.stream()
                    .map(it -> it.column.name)
                    .collect(Collectors.joining(", "));
            seriesDefinition = String.format("on %s through %s (using %s)", seriesVariable.name, timeVariable.name, seriesIdDefinition);
        } else {
            seriesDefinition = String.format("on %s through %s", seriesVariable.name, timeVariable.name);
        }

        // Because this is a HashMap keyed by name, the returned suggestions follow hash order, not
        // the order in which the cards are put here.
        Map<String, TimeSeriesCard> cardsByName = new HashMap<>();
        ACFPlotCard acf = new ACFPlotCard(seriesVariable, timeVariable, true);
        acf.showSummary = true;
        cardsByName.put("Auto-correlation function " + seriesDefinition, acf);
        // The ACF and PACF cards share one class and differ only in the third constructor
        // argument.
        ACFPlotCard pacf = new ACFPlotCard(seriesVariable, timeVariable, PACF.Method.LEVINSON_DURBIN);
        pacf.showSummary = true;
        cardsByName.put("Partial auto-correlation function " + seriesDefinition, pacf);
        cardsByName.put("Mann-Kendall trend test " + seriesDefinition, new MannKendallTestCard(seriesVariable, timeVariable));
        cardsByName.put("Augmented Dickey-Fuller test " + seriesDefinition, new UnitRootTestADFCard(seriesVariable, timeVariable));
        cardsByName.put("KPSS test " + seriesDefinition, new UnitRootTestKPSSCard(seriesVariable, timeVariable));
        cardsByName.put("Zivot-Andrews test " + seriesDefinition, new UnitRootTestZACard(seriesVariable, timeVariable));
        cardsByName.put("Durbin-Watson statistic " + seriesDefinition, new DurbinWatsonCard(seriesVariable, timeVariable));

        // All cards receive references to the same identifier list and the same settings object.
        cardsByName.forEach((name, card) -> {
            card.seriesIdentifiers = seriesIdentifiers;
            card.resamplerSettings = resamplerSettings;
        });
        return cardsByName.entrySet().stream()
                .map(it -> new SuggestCards.SuggestedCard(it.getKey(), it.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Resampling is skipped with null when matchTimeStepResult reports nSteps of 1. Otherwise the
     * step size and unit come from guessTimeStepResult, with linear interpolation, previous/next
     * extrapolation, and conflicting duplicate timestamps dropped.
     */
    private ResamplerSettings buildResamplerSettings(SniffedVariable timeVariable) {
        if (timeVariable.matchTimeStepResult.nSteps == 1) {
            return null;
        }
        return new ResamplerSettings(
                timeVariable.guessTimeStepResult.nTimeUnits,
                timeVariable.guessTimeStepResult.timeUnit,
                null,
                ResamplerSettings.InterpolationMethod.LINEAR,
                null,
                ResamplerSettings.ExtrapolationMethod.PREVIOUS_NEXT,
                null,
                ResamplerSettings.DuplicateTimestampsHandlingMethod.DROP_IF_CONFLICTING
        );
    }
}
