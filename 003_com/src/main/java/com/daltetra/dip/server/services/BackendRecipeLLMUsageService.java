/*
 * Records LLM usage totals for a job activity by passing them straight to the backend job activity
 * usage collector through forceAdd, keyed by job id and activity id.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.online.BackendJobActivityLLMUsageCollector;
import com.daltetra.dip.llm.online.LLMClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendRecipeLLMUsageService implements IRecipeLLMUsageService {

    private final BackendJobActivityLLMUsageCollector usageCollector;

    @Autowired
    public BackendRecipeLLMUsageService(BackendJobActivityLLMUsageCollector usageCollector) {
        this.usageCollector = usageCollector;
    }

    @Override
    public void report(String jobId, String activityId, LLMClient.TotalUsage usage) {
        usageCollector.forceAdd(jobId, activityId, usage);

    }
}
