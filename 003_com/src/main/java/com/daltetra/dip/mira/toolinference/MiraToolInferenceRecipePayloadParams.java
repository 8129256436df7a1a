/*
 * Holds the recipe's JSON payload settings, namely the agent-loop runtime configuration and the
 * history window, with defaults used when a payload leaves them out.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;
import com.daltetra.dip.recipes.RecipePayloadParams;

/**
 * Payload parameters for tool catalog inference recipes.
 */
public class MiraToolInferenceRecipePayloadParams extends RecipePayloadParams {

    /**
     * The default runtime runs the loop in AI_SERVICES mode.
     */
    public GenericSimpleAgentLoop.RuntimeConfig runtimeConfig = defaultRuntimeConfig();
    /**
     * Default look-back of 30 days; the runner sanitizes the params before sending this value.
     */
    public int historyDays = 30;

    private static GenericSimpleAgentLoop.RuntimeConfig defaultRuntimeConfig() {
        GenericSimpleAgentLoop.RuntimeConfig config = new GenericSimpleAgentLoop.RuntimeConfig();
        config.mode = GenericSimpleAgentLoop.Mode.AI_SERVICES;
        return config;
    }

    public String infraName;
    public String agentId;
}
