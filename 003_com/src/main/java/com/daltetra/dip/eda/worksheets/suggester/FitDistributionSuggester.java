/*
 * Suggests one card that fits candidate distributions to a single selected variable that looks
 * numerical. The candidates are the variable's good distribution fits. When there are none,
 * nothing is suggested. The card's title names the distribution when there is only one candidate,
 * using the lookup table below for a readable name, and is generic otherwise.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.compute.distributions.Beta;
import com.daltetra.dip.eda.compute.distributions.Binomial;
import com.daltetra.dip.eda.compute.distributions.Distribution;
import com.daltetra.dip.eda.compute.distributions.Exponential;
import com.daltetra.dip.eda.compute.distributions.Laplace;
import com.daltetra.dip.eda.compute.distributions.LogNormal;
import com.daltetra.dip.eda.compute.distributions.Normal;
import com.daltetra.dip.eda.compute.distributions.NormalMixture;
import com.daltetra.dip.eda.compute.distributions.Pareto;
import com.daltetra.dip.eda.compute.distributions.Poisson;
import com.daltetra.dip.eda.compute.distributions.Triangular;
import com.daltetra.dip.eda.compute.distributions.Weibull;
import com.daltetra.dip.eda.worksheets.cards.FitDistributionCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FitDistributionSuggester implements Suggester {

    /**
     * Stores the names of the supported distributions in plain text
     */
    private static final Map<Class<? extends Distribution>, String> DISTRIBUTION_NAMES = new HashMap<>();
    static {
        // Keys are exact runtime classes. A subclass of a listed type, or any class not listed, is
        // not matched and is titled "unknown" by getFitDistributionsCardName.
        DISTRIBUTION_NAMES.put(Normal.class, "normal");
        DISTRIBUTION_NAMES.put(NormalMixture.class, "normal mixture");
        DISTRIBUTION_NAMES.put(Triangular.class, "triangular");
        DISTRIBUTION_NAMES.put(Exponential.class, "exponential");
        DISTRIBUTION_NAMES.put(LogNormal.class, "log normal");
        DISTRIBUTION_NAMES.put(Weibull.class, "Weibull");
        DISTRIBUTION_NAMES.put(Poisson.class, "Poisson");
        DISTRIBUTION_NAMES.put(Binomial.class, "binomial");
        DISTRIBUTION_NAMES.put(Beta.class, "beta");
        DISTRIBUTION_NAMES.put(Laplace.class, "Laplace");
        DISTRIBUTION_NAMES.put(Pareto.class, "Pareto");
    }

    @Override
    public List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables) {
        if (sniffedVariables.size() != 1) {
            return Collections.emptyList();
        }

        SniffedVariable sniffedVariable = sniffedVariables.get(0);
        if (!sniffedVariable.isLikelyNumerical()) {
            return Collections.emptyList();
        }

        // Each good fit becomes one requested distribution, in the order the sniffed variable
        // returns them.
        List<FitDistributionCard.RequestedDistribution> distributions = sniffedVariable
                .getGoodDistributionFits()
                .stream()
                .map(FitDistributionCard.RequestedDistribution::new)
                .collect(Collectors.toList());

        // Returning early here also ensures that getFitDistributionsCardName always gets at least
        // one element, so its get(0) cannot fail.
        if (distributions.isEmpty()) {
            return Collections.emptyList();
        }

        Variable variable = Suggester.toContinuousVariable(sniffedVariable);
        FitDistributionCard card = new FitDistributionCard(variable, distributions);

        String cardName = getFitDistributionsCardName(distributions);
        SuggestCards.SuggestedCard suggestion = new SuggestCards.SuggestedCard(cardName, card);
        return Collections.singletonList(suggestion);
    }

    /**
     * With two or more candidates the title is "Fit distributions". With exactly one, for example
     * a Weibull fit, it is "Fit Weibull distribution".
     */
    private String getFitDistributionsCardName(List<FitDistributionCard.RequestedDistribution> distributions) {
        if (distributions.size() > 1) {
            return "Fit distributions";
        } else {
            Distribution distribution = distributions.get(0).distribution;
            String distributionName = DISTRIBUTION_NAMES.getOrDefault(distribution.getClass(), "unknown");
            return String.format("Fit %s distribution", distributionName);
        }
    }
}
