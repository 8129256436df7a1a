/*
 * Holds the recipe settings with their defaults: the minimum conversation age in seconds, the
 * input column names for times, cleaned input and output, and trace, and a Boolean flag.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class ConversationReassemblerRecipePayloadParams extends RecipePayloadParams {
    public long minimalConversationAgeSeconds = 3600L;
    public String beginTimeColumn = "begin_time";
    public String endTimeColumn = "end_time";
    public String cleanInputColumn = "clean_input";
    public String cleanOutputColumn = "clean_output";
    public String traceColumn = "dku_trace";
    public Boolean removeToolCallOnlyAssistantMessages = true;
}
