/*
 * Plain data classes for the conversation recipes: a request naming an infra and agent, the
 * runtime configuration returned for it with its KPI LLM choice and business KPIs, and a request
 * carrying one completion query with auth, project and resource-usage context.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;

import java.util.ArrayList;
import java.util.List;

public final class MiraConversationRecipeProtocol {

    private MiraConversationRecipeProtocol() {}

    public static class RuntimeConfigRequest {
        public String infraName;
        public String agentId;
    }

    public static class RuntimeConfig {
        public boolean conversationBusinessKPIUseCustomLLM;
        public String conversationBusinessKPIDefaultLLMId;
        /**
         * Starts empty, never null, on a new instance.
         */
        public List<BusinessKPI> businessKPIs = new ArrayList<>();
    }

    public static class KPICompletionRequest {
        public String authCtxIdentifier;
        public String projectKey;
        public LLMClient.SingleCompletionQuery query;
        public ComputeResourceUsageContext cruContext;
    }

}
