/*
 * Builds assistant suggestions for a dataset: scored variables, each with a computed card, and
 * suggested cards, each with a computed miniature. run sniffs every schema column along with the
 * selected columns that exist, scores the sniffed variables, fixes their cards to the assistant
 * settings and computes them. It then gathers card suggestions, removes redundant ones, builds a
 * fixed miniature for each card and computes it, and keeps only cards whose miniature result is
 * available. The suggester and cleaner instances are static, so every query shares them.
 */
package com.daltetra.dip.eda.worksheets.queries;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.suggester.AssistantSettingsCardFixer;
import com.daltetra.dip.eda.worksheets.suggester.BivariateAnalysisSuggester;
import com.daltetra.dip.eda.worksheets.suggester.BivariateSuggester;
import com.daltetra.dip.eda.worksheets.suggester.BivariateSuggestionCleaner;
import com.daltetra.dip.eda.worksheets.suggester.CardComputer;
import com.daltetra.dip.eda.worksheets.suggester.CardMiniaturizer;
import com.daltetra.dip.eda.worksheets.suggester.CategoricalTestSuggester;
import com.daltetra.dip.eda.worksheets.suggester.FitCurveSuggester;
import com.daltetra.dip.eda.worksheets.suggester.FitDistributionSuggester;
import com.daltetra.dip.eda.worksheets.suggester.KDE2DSuggester;
import com.daltetra.dip.eda.worksheets.suggester.KSSuggester;
import com.daltetra.dip.eda.worksheets.suggester.MultivariateSuggester;
import com.daltetra.dip.eda.worksheets.suggester.NSampleTestSuggester;
import com.daltetra.dip.eda.worksheets.suggester.NoSelectionSuggester;
import com.daltetra.dip.eda.worksheets.suggester.OneSampleTestSuggester;
import com.daltetra.dip.eda.worksheets.suggester.ParallelCoordinatesPlotSuggester;
import com.daltetra.dip.eda.worksheets.suggester.Scatter2DSuggester;
import com.daltetra.dip.eda.worksheets.suggester.SniffedVariable;
import com.daltetra.dip.eda.worksheets.suggester.SplitSuggester;
import com.daltetra.dip.eda.worksheets.suggester.Suggester;
import com.daltetra.dip.eda.worksheets.suggester.TimeSeriesAnalysisSuggester;
import com.daltetra.dip.eda.worksheets.suggester.UnivariateAnalysisSuggester;
import com.daltetra.dip.eda.worksheets.suggester.UnivariateSuggester;
import com.daltetra.dip.eda.worksheets.suggester.VariableInterestScorer;
import com.daltetra.dip.eda.worksheets.suggester.VariableSniffer;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class SuggestCards extends InteractiveQuery {
    public static final String TYPE = "suggest_cards";

    /**
     * Suggestions from these suggesters are concatenated in this array order. SplitSuggester is
     * given its own separate instances of several suggesters.
     */
    private static final Suggester[] SUGGESTERS = {
            new UnivariateAnalysisSuggester(),
            new UnivariateSuggester(),
            new Scatter2DSuggester(),
            new BivariateAnalysisSuggester(),
            new BivariateSuggester(),
            new MultivariateSuggester(),
            new TimeSeriesAnalysisSuggester(),
            new FitCurveSuggester(),
            new KDE2DSuggester(),
            new FitDistributionSuggester(),
            new OneSampleTestSuggester(),
            new NSampleTestSuggester(),
            new KSSuggester(),
            new CategoricalTestSuggester(),
            new SplitSuggester(
                new UnivariateAnalysisSuggester(),
                new UnivariateSuggester(),
                new FitDistributionSuggester(),
                new Scatter2DSuggester(),
                new MultivariateSuggester(),
                new ParallelCoordinatesPlotSuggester()
            )
    };
    /**
     * Used in place of SUGGESTERS when the selection is empty.
     */
    private static final Suggester NO_SELECTION_SUGGESTER = new NoSelectionSuggester();

    public List<String> selectedVariables = new ArrayList<>();
    public AssistantSettings assistantSettings;

    /**
     * One instance shared by every query.
     */
    private static final BivariateSuggestionCleaner suggestionCleaner = new BivariateSuggestionCleaner();

    @Override
    public InteractiveQueryResult run(Schema schema, ComputationRunner runner) throws Exception {
        List<String> allColumns = schema.columns.stream().map(SchemaColumn::getName).collect(Collectors.toList());
        // Drops selected names that are not schema columns: with columns [a, b] and selection [b,
        // z], only [b] is passed on.
        List<String> filteredSelectedVariables = selectedVariables.stream().filter(allColumns::contains).collect(Collectors.toList());
        // Every column is sniffed, and the filtered selection is passed along so each
        // SniffedVariable can report isSelected, which suggestCards relies on.
        List<SniffedVariable> sniffedVariables = new VariableSniffer(runner).sniff(allColumns, filteredSelectedVariables);
        
        List<SuggestedVariable> suggestedVariables = new VariableInterestScorer(sniffedVariables).score();
        AssistantSettingsCardFixer cardFixer = new AssistantSettingsCardFixer(assistantSettings);
        for (SuggestedVariable suggestedVariable : suggestedVariables) {
            // Each variable's card is replaced by its settings-adjusted version before anything is
            // computed.
            suggestedVariable.card = cardFixer.fix(suggestedVariable.card);
        }

        CardComputer cardComputer = new CardComputer(runner);

        // The three lambdas tell computeCards how to read an item's card, replace it and store its
        // result.
        cardComputer.computeCards(suggestedVariables, it -> it.card, (it, card) -> it.card = card, (it, result) -> it.result = result);

        // Card suggestions are built from the sniffed variables, independent of the scores above.
        List<SuggestedCard> suggestedCards = suggestCards(sniffedVariables);
        suggestedCards = suggestionCleaner.cleanRedundantSuggestions(suggestedCards);
        CardMiniaturizer miniaturizer = new CardMiniaturizer();
        for (SuggestedCard suggestedCard : suggestedCards) {
            // The miniature is derived from the unfixed card and then fixed on its own, so both
            // the full card and the miniature follow the assistant settings.
            Card thumbnailCard = miniaturizer.minify(suggestedCard.card);
            suggestedCard.card = cardFixer.fix(suggestedCard.card);
            suggestedCard.miniatureCard = cardFixer.fix(thumbnailCard);
        }
        // Only the miniatures are computed here, and the full suggested cards are returned without
        // a result.
        cardComputer.computeCards(suggestedCards, it -> it.miniatureCard, (it, card) -> it.miniatureCard = card, (it, result) -> it.miniatureResult = result);
        // Suggestions whose miniature result is unavailable are dropped, so each returned card has
        // a usable miniature.
        suggestedCards = suggestedCards.stream().filter(it -> !(it.miniatureResult instanceof CardResult.UnavailableCardResult)).collect(Collectors.toList());

        SuggestCardsResult queryResult = new SuggestCardsResult();
        queryResult.suggestedVariables = suggestedVariables;
        queryResult.suggestedCards = suggestedCards;
        return queryResult;
    }

    @UIModel
    public static class SuggestedCard {
        public String name;
        public Card card;
        public Card miniatureCard;
        public CardResult miniatureResult;

        public SuggestedCard(String name, Card card) {
            this.name = name;
            this.card = card;
        }
    }

    @UIModel
    public static class SuggestedVariable {
        public String name;
        public Variable.Type type;
        public Double individualScore;
        public Double totalScore;
        public List<String> explanations;
        public Card card;
        public CardResult result;
    }

    public static class SuggestCardsResult extends InteractiveQueryResult {
        public List<SuggestedCard> suggestedCards;
        public List<SuggestedVariable> suggestedVariables;
    }

    @UIModel
    public static class AssistantSettings {
        public double confidenceLevel;
        public boolean showConfidenceInterval;
        public @Nullable Filter highlightFilter;
    }

    private List<SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        // The test is on the raw selection, so when every selected name was unknown, the branch
        // below still runs but has no selected variables.
        if (this.selectedVariables.isEmpty()) {
            return NO_SELECTION_SUGGESTER.suggestCards(sniffedVariables);
        } else {
            // Keep only the sniffed variables explicitly selected by the user
            List<SniffedVariable> selectedSniffedVariables = sniffedVariables.stream()
                    .filter(SniffedVariable::isSelected)
                    .collect(Collectors.toList());
            // Every suggester receives the same selected list, and their suggestions are joined in
            // array order.
            return Arrays.stream(SUGGESTERS)
                    .flatMap(s -> s.suggestCards(selectedSniffedVariables).stream())
                    .collect(Collectors.toList());
        }
    }
}
