/*
 * Holds the recipe's settings with their defaults: the names of the begin time, end time, clean
 * input, clean output and trace columns, and whether assistant messages made only of tool calls
 * are removed.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class ConversationReassemblerRecipePayloadParams extends RecipePayloadParams {
    public String beginTimeColumn = "begin_time";
    public String endTimeColumn = "end_time";
    public String cleanInputColumn = "clean_input";
    public String cleanOutputColumn = "clean_output";
    public String traceColumn = "dku_trace";
    public Boolean removeToolCallOnlyAssistantMessages = true;
}
