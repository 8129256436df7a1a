/*
 * Holds the recipe's payload settings: target platform, agent, worker thread count and whether to
 * compute a rationale. validate requires a non-blank platform and agent and at least one thread.
 */
package com.daltetra.dip.mira.conversationkpi;

import com.daltetra.dip.recipes.RecipePayloadParams;

import org.apache.commons.lang.StringUtils;

public class ConversationBusinessKPIRecipePayloadParams extends RecipePayloadParams {
    public String infraName;
    public String agentId;
    /**
     * Defaults to 4; 0 or any negative value is rejected by validate.
     */
    public int processingThreads = 4;
    /**
     * Defaults to false when absent from the payload.
     */
    public boolean computeRationale;

    @Override
    public void validate() {
        if (StringUtils.isBlank(infraName) || StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("Conversation Business KPI infrastructure and agent are required");
        }
        if (processingThreads < 1) {
            throw new IllegalArgumentException("Conversation Business KPI processingThreads must be positive");
        }
    }
}
