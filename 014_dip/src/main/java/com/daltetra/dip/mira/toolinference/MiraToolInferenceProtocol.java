/*
 * Plain data classes carried between the recipe runner and the tool-inference client: a request
 * describing the run, and a result with totals plus one entry per agent.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;

import java.util.ArrayList;
import java.util.List;

public class MiraToolInferenceProtocol {
    /**
     * Filled field by field in MiraToolInferenceRecipeRunner.run before it is sent through the
     * client.
     */
    public static class RunRequest {
        public String authCtxIdentifier;
        public String recipeProjectKey;
        public String inputDatasetFullId;
        public String infraName;
        public String agentId;
        /**
         * Starts empty rather than null; the runner replaces it with the source partition IDs.
         */
        public List<String> selectedPartitions = new ArrayList<>();
        public GenericSimpleAgentLoop.RuntimeConfig runtimeConfig;
        public int historyDays;
        public String operationId;
    }

    /**
     * Totals for the whole run; only the agents list is written to the output dataset.
     */
    public static class RunResult {
        public long rowsScanned;
        public int agentsFound;
        public int agentsProcessed;
        public List<AgentResult> agents = new ArrayList<>();
    }

    /**
     * Each entry becomes one output row, with the fields mapped to the columns of
     * computeOutputSchema.
     */
    public static class AgentResult {
        public String infraName;
        public String agentId;
        public long rowsScanned;
        public int toolCallsSeen;
        public int uniqueToolsSeen;
        public int toolsCreated;
        public int toolsUpdated;
        public String startedOn;
        public String finishedOn;
        public String status;
    }
}
