/*
 * Static helpers that collect and rewrite the LLM references of an agent review: its helper LLM id
 * and each trait's LLM id. Listing passes every id to LLMRemappingUtils, which adds connection
 * names or LLM ids to a fresh HashSet, so duplicates collapse. Remapping changes an id only when
 * LLMRemappingUtils returns a replacement, and it mutates the review and its traits in place.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewTrait;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgentReviewConnectionsUtils {
    
    /**
     * Private constructor: the class only offers static methods.
     */
    private AgentReviewConnectionsUtils() {
    }

    public static Set<String> listConnectionNames(AgentReview agentReview) {
        Set<String> connections = new HashSet<>();

        LLMRemappingUtils.registerConnection(agentReview.helperLLMId, connections);
        
        for (AgentReviewTrait trait : agentReview.traits) {
            LLMRemappingUtils.registerConnection(trait.llmId, connections);
        }
        
        return connections;
    }
    
    public static Set<String> listLLMIds(AgentReview agentReview) {
        Set<String> llmIds = new HashSet<>();

        LLMRemappingUtils.registerLLMId(agentReview.helperLLMId, llmIds);
        
        for (AgentReviewTrait trait : agentReview.traits) {
            LLMRemappingUtils.registerLLMId(trait.llmId, llmIds);
        }
        
        return llmIds;
    }

    private static void remapTrait(AgentReviewTrait trait, Map<String, String> replacements) {
        // An empty result leaves the trait's current LLM id unchanged.
        LLMRemappingUtils.getNewLLMId(trait.llmId, replacements).ifPresent(llmId -> trait.llmId = llmId);
    }

    public static void remapConnections(AgentReview agentReview, Map<String, String> replacements) {
        LLMRemappingUtils.getNewLLMId(agentReview.helperLLMId, replacements).ifPresent(llmId -> agentReview.helperLLMId = llmId);
        
        for (AgentReviewTrait trait : agentReview.traits) {
            remapTrait(trait, replacements);
        }
    }

}
