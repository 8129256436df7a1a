/*
 * Tests that the time series suggester attaches resampler settings to its suggested cards only
 * when the time column's sampling is irregular. One helper builds a temporal "date" column with a
 * guessed step of 15 minutes and a numerical "sales" column. Between the two tests, only the count
 * passed to the step-matching result changes. Each test then checks all seven suggested cards:
 * with 3 they carry resampling at the guessed step, and with 1 they carry none.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.computations.univariate.GuessTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.resampling.ResamplerSettings;
import com.daltetra.dip.eda.worksheets.cards.TimeSeriesCard;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TimeSeriesAnalysisSuggesterTest {

    /**
     * Builds the two sniffed columns and returns the suggester's cards for them. The same time
     * column, cardinalities and guessed step are used on every call, so nSteps alone decides which
     * branch a test exercises.
     */
    private static List<SuggestCards.SuggestedCard> suggest(int nSteps) {
        SniffedVariable time = new SniffedVariable("date", true, 100);
        time.markAsTemporal();
        time.cardinality = 100L;
        // The guessed step is 15 MINUTE, and the irregular-series test expects exactly these two
        // values in nUnits and timeUnit.
        time.guessTimeStepResult = new GuessTimeStep.GuessTimeStepResult(ResamplerSettings.TimeUnit.MINUTE, 15);
        // The match result has an empty list and the given count. The tests treat 3 as irregular
        // and 1 as regular.
        time.matchTimeStepResult = new MatchTimeStep.MatchTimeStepResult(List.of(), nSteps);
        SniffedVariable sales = new SniffedVariable("sales", true, 100);
        sales.markAsNumerical();
        sales.cardinality = 80L;
        return new TimeSeriesAnalysisSuggester().suggestCards(List.of(time, sales));
    }

    @Test
    void irregularSeriesAreResampledToTheGuessedStep() {
        List<SuggestCards.SuggestedCard> cards = suggest(3);

        assertEquals(7, cards.size());
        for (SuggestCards.SuggestedCard suggested : cards) {
            // Every suggested card is cast to TimeSeriesCard, so a card of any other class fails
            // the test with a ClassCastException.
            ResamplerSettings settings = ((TimeSeriesCard) suggested.card).resamplerSettings;
            assertEquals(15, settings.nUnits);
            assertEquals(ResamplerSettings.TimeUnit.MINUTE, settings.timeUnit);
            assertEquals(ResamplerSettings.InterpolationMethod.LINEAR, settings.interpolationMethod);
            assertEquals(ResamplerSettings.ExtrapolationMethod.PREVIOUS_NEXT, settings.extrapolationMethod);
            assertEquals(ResamplerSettings.DuplicateTimestampsHandlingMethod.DROP_IF_CONFLICTING, settings.duplicateTimestampsHandlingMethod);
            // Unnamed settings keep their defaults.
            assertEquals(ResamplerSettings.DayOfWeek.SUNDAY, settings.timeUnitEndOfWeek);
        }
    }

    @Test
    void aRegularSeriesIsNotResampled() {
        List<SuggestCards.SuggestedCard> cards = suggest(1);
        assertEquals(7, cards.size());
        for (SuggestCards.SuggestedCard suggested : cards) {
            // For a regular series the settings object is absent altogether, not present with
            // defaults.
            assertNull(((TimeSeriesCard) suggested.card).resamplerSettings);
        }
    }
}
