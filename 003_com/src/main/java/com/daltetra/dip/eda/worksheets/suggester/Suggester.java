/*
 * Contract for components that turn a list of sniffed variables into suggested cards, plus static
 * helpers that build a Variable from a sniffed variable's name as continuous or categorical.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.List;

public interface Suggester {

    List<SuggestCards.SuggestedCard> suggestCards(List<SniffedVariable> sniffedVariables);

    /**
     * Likely-numerical variables become continuous, and all others become categorical.
     */
    static Variable toVariable(SniffedVariable sniffedVariable) {
        return sniffedVariable.isLikelyNumerical() ?
                Suggester.toContinuousVariable(sniffedVariable) :
                Suggester.toCategoricalVariable(sniffedVariable);
    }

    static Variable toContinuousVariable(SniffedVariable sniffedVariable) {
        return new Variable(sniffedVariable.name, Variable.Type.CONTINUOUS);
    }

    static Variable toCategoricalVariable(SniffedVariable sniffedVariable) {
        return new Variable(sniffedVariable.name, Variable.Type.CATEGORICAL);
    }
}
