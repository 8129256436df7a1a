/*
 * Gives per-1000-token prices for four hardcoded Cohere model ids, with prompt and completion
 * priced separately. A blank or unrecognised id yields 0, so such models add no estimated cost.
 */
package com.daltetra.dip.llm.online.cohere;

import com.daltetra.dip.connections.CohereConnection;

import org.apache.commons.lang.StringUtils;

public class CoherePricing {

    /**
     * For example, 2000 prompt tokens on COMMAND_R cost 2 × 0.00015 = 0.0003.
     */
    public static double getCoherePromptCostPer1KTokens(String model) {
        if (StringUtils.isBlank(model)) {
            return 0d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND.id)) {
            return 0.001d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_LIGHT.id)) {
            return 0.0003d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_R.id)) {
            return 0.00015d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_R_PLUS.id)) {
            return 0.0025d;
        } else {
            return 0d;
        }
    }

    /**
     * Completion prices are at least double the prompt prices, and COMMAND_LIGHT and COMMAND_R
     * share 0.0006.
     */
    public static double getCohereCompletionCostPer1KTokens(String model) {
        if (StringUtils.isBlank(model)) {
            return 0d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND.id)) {
            return 0.002d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_LIGHT.id)) {
            return 0.0006d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_R.id)) {
            return 0.0006d;
        } else if (model.equals(CohereConnection.HardcodedCohereModel.COMMAND_R_PLUS.id)) {
            return 0.01d;
        } else {
            return 0d;
        }
    }

}
