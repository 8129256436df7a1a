/*
 * Declares one call that reports an LLM client's total usage for a recipe within a project.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.online.LLMClient;

public interface IRecipeLLMUsageService {
    
    void report(String projectKey, String recipeId, LLMClient.TotalUsage usage);
}
