/*
 * Plain mutable data holders for the privileged tool-inference call. The recipe runner fills a
 * RunRequest and sends it, receives a RunResult whose AgentResult entries each become one status
 * row, and writes those rows to the output dataset.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;

import java.util.ArrayList;
import java.util.List;

/**
 * Public request and result types exchanged with the privileged tool-inference operation.
 */
public class MiraToolInferenceProtocol {

    public static class RunRequest {
        public String authCtxIdentifier;
        public String recipeProjectKey;
        public String inputDatasetFullId;
        /**
         * Starts empty; the runner replaces it with the IDs of the input partitions selected by
         * the job.
         */
        public List<String> selectedPartitions = new ArrayList<>();
        public GenericSimpleAgentLoop.RuntimeConfig runtimeConfig;
        /**
         * Copied from the recipe payload, where it defaults to 30.
         */
        public int historyDays;
        /**
         * The runner sets a fresh random UUID for each run.
         */
        public String operationId;
    }

    public static class RunResult {
        public long rowsScanned;
        public int agentsFound;
        public int agentsProcessed;
        /**
         * Each entry is written as one output row in list order; an empty list gives an output
         * with no rows.
         */
        public List<AgentResult> agents = new ArrayList<>();
    }

    public static class AgentResult {
        public String infraName;
        public String agentId;
        public long rowsScanned;
        public int toolCallsSeen;
        public int uniqueToolsSeen;
        public int toolsCreated;
        public int toolsUpdated;
        /**
         * Timestamps travel as strings and are written to the status columns without parsing.
         */
        public String startedOn;
        public String finishedOn;
        public String status;
    }
}
