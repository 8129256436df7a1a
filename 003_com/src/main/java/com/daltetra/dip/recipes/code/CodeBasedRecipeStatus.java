/*
 * Status returned for code-based recipes: it carries the code after substitution, the map of
 * variables available for substitution, and the messages gathered while computing both.
 */
package com.daltetra.dip.recipes.code;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.AvailableVariable;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.RecipeSubstitutionVariablesResult;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.VariableType;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

public class CodeBasedRecipeStatus extends RecipeStatus {
    public static class CodeBasedRecipeStatusRequest {
        public String targetPartitionSpec;
    }

    public String substitutedCode;
    public LinkedHashMap<String, AvailableVariable> substitutionVariables;

    /**
     * Replaces the current variable map rather than merging it; only the messages are accumulated
     * into topLevelMessages.
     */
    public void mergeSubstitutionResult(RecipeSubstitutionVariablesResult result) {
        this.substitutionVariables = result.substitutionVariables;
        this.topLevelMessages.mergeFrom(result.messages);
    }

    /**
     * Starts from a copy of the existing variables, if any, then adds each given entry as a FLOW
     * variable, so a same-named existing variable is overwritten. The stored map is whatever
     * RecipeSubstitutionVariablesResult.setVariables builds from the combined map. A null argument
     * throws NullPointerException at entrySet.
     */
    public void mergeSubstitutionVariables(Map<String, String> variables) {
        Map<String, AvailableVariable> allVariables = Maps.newHashMap();
        if (substitutionVariables != null)
            allVariables.putAll(substitutionVariables);
        for (Map.Entry<String, String> e : variables.entrySet()) {
            allVariables.put(e.getKey(), new AvailableVariable(e.getValue(), VariableType.FLOW));
        }
        RecipeSubstitutionVariablesResult result = new RecipeSubstitutionVariablesResult();
        result.setVariables(allVariables);
        this.substitutionVariables = result.substitutionVariables;
    }

    @Override
    public InfoMessages gatherAllMessages() {
        InfoMessages ret = new InfoMessages();
        ret.mergeFrom(topLevelMessages);
        ret.mergeFrom(output);
        return ret;
    }
}
